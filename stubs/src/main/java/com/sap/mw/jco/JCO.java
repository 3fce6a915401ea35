/*
 * A stand-in for SAP's Java Connector 2, written for this project from what its callers need.
 * It is not SAP's code. It opens no connections: every function runs in BWSystem, a stand-in
 * for an SAP BW system.
 */
package com.sap.mw.jco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Client pools, clients, repositories and the parameter containers of a function.
 */
public class JCO
{
    private static PoolManager poolManager = new PoolManager();

    /** Returns the manager that holds the client pools. */
    public static PoolManager getClientPoolManager()
    {
        return poolManager;
    }

    /** Adds a client pool, unless one of that name exists already. */
    public static void addClientPool(String name, int size, Properties logonProps)
    {
        poolManager.add(new Pool(name, size, logonProps));
    }

    /** Hands out a client of the named pool, refusing when all of the pool's size are out. */
    public static Client getClient(String poolName)
    {
        Pool pool = poolManager.getPool(poolName);
        if (pool == null)
        {
            throw new Exception("No client pool named " + poolName);
        }
        synchronized (pool)
        {
            if (pool.out >= pool.size)
            {
                throw new Exception("All " + pool.size + " clients of pool " + poolName + " are in use");
            }
            pool.out++;
        }
        return new Client(pool);
    }

    /** Gives a client back to its pool; it holds no connection, so nothing else is freed. */
    public static void releaseClient(Client client)
    {
        synchronized (client.pool)
        {
            if (!client.released)
            {
                client.released = true;
                client.pool.out--;
            }
        }
    }

    /** An error of the connector. */
    public static class Exception extends RuntimeException
    {
        public Exception(String message)
        {
            super(message);
        }
    }

    /** The named client pools. */
    public static class PoolManager
    {
        private HashMap pools = new HashMap();

        /** Returns the named pool, or null. */
        public synchronized Pool getPool(String name)
        {
            return (Pool) pools.get(name);
        }

        synchronized void add(Pool pool)
        {
            if (!pools.containsKey(pool.name))
            {
                pools.put(pool.name, pool);
            }
        }
    }

    /** A client pool: its name, size, logon properties and the number of clients out. */
    public static class Pool
    {
        String name;
        int size;
        int out;
        Properties logonProps;

        Pool(String name, int size, Properties logonProps)
        {
            this.name = name;
            this.size = size;
            this.logonProps = logonProps;
        }
    }

    /** A client of a pool; it runs functions in the BW stand-in. */
    public static class Client
    {
        private Pool pool;
        private boolean released;

        Client(Pool pool)
        {
            this.pool = pool;
        }

        /** Runs the function, filling its export list and tables. */
        public void execute(Function function)
        {
            BWSystem.execute(function);
        }

        /** Returns the SAP client number of the pool's logon properties. */
        public String getClient()
        {
            Object client = pool.logonProps.get("jco.client.client");
            return client == null ? null : client.toString();
        }
    }

    /** The function modules the BW stand-in knows. */
    public static class Repository
    {
        public Repository(String name, String poolName)
        {
        }

        /** Returns the template of a function module, or null for an unknown one. */
        public IFunctionTemplate getFunctionTemplate(final String functionName)
        {
            final String[] tables = BWSystem.getTables(functionName);
            if (tables == null)
            {
                return null;
            }
            return new IFunctionTemplate()
            {
                public Function getFunction()
                {
                    return new Function(functionName, tables);
                }

                public ParameterList getRequest()
                {
                    return new ParameterList();
                }
            };
        }
    }

    /** A call of a function module: its import, export and table parameters. */
    public static class Function
    {
        private String name;
        private ParameterList imports = new ParameterList();
        private ParameterList exports = new ParameterList();
        private ParameterList tables = new ParameterList();

        Function(String name, String[] tableNames)
        {
            this.name = name;
            exports.setValue(new Structure(), "RETURN");
            for (int i = 0; i < tableNames.length; i++)
            {
                tables.setValue(new Table(), tableNames[i]);
            }
        }

        public String getName()
        {
            return name;
        }

        public ParameterList getImportParameterList()
        {
            return imports;
        }

        public void setImportParameterList(ParameterList list)
        {
            imports = list;
        }

        public ParameterList getExportParameterList()
        {
            return exports;
        }

        public ParameterList getTableParameterList()
        {
            return tables;
        }
    }

    /** Named values: plain values, structures or tables. */
    public static class ParameterList
    {
        private HashMap values = new HashMap();

        public void setValue(Object value, String name)
        {
            values.put(name, value);
        }

        public Object getValue(String name)
        {
            return values.get(name);
        }

        public Structure getStructure(String name)
        {
            return (Structure) values.get(name);
        }

        public Table getTable(String name)
        {
            return (Table) values.get(name);
        }
    }

    /** A record of named fields. */
    public static class Structure
    {
        HashMap fields = new HashMap();

        void setValue(Object value, String name)
        {
            fields.put(name, value);
        }

        /** Returns the field as text, "" when unset. */
        public String getString(String name)
        {
            Object value = fields.get(name);
            return value == null ? "" : value.toString();
        }
    }

    /** Rows of named fields with a cursor; the inherited fields are those of the current row. */
    public static class Table extends Structure
    {
        private ArrayList rows = new ArrayList();
        private int row = 0;

        public void clear()
        {
            rows.clear();
            setRow(0);
        }

        /** Adds an empty row and moves the cursor to it. */
        public void appendRow()
        {
            rows.add(new HashMap());
            setRow(rows.size() - 1);
        }

        /** Sets a field of the current row. */
        public void setValue(Object value, String name)
        {
            fields.put(name, value);
        }

        public void firstRow()
        {
            setRow(0);
        }

        public void nextRow()
        {
            setRow(row + 1);
        }

        /** Moves the cursor; off the rows, every field reads as unset. */
        public void setRow(int index)
        {
            row = index;
            fields = (index >= 0 && index < rows.size()) ? (HashMap) rows.get(index) : new HashMap();
        }

        public int getRow()
        {
            return row;
        }

        public boolean isLastRow()
        {
            return row == rows.size() - 1;
        }

        public int getNumRows()
        {
            return rows.size();
        }

        public int getInt(String name)
        {
            return (int) getLong(name);
        }

        /** Returns the field as a number, 0 when unset. */
        public long getLong(String name)
        {
            Object value = fields.get(name);
            if (value == null)
            {
                return 0;
            }
            if (value instanceof Number)
            {
                return ((Number) value).longValue();
            }
            return Long.parseLong(value.toString().trim());
        }
    }
}
