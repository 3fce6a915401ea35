/*
 * A stand-in for an SAP BW system behind SAP's Java Connector 2, written for this project. It is
 * not SAP's code. It computes its replies from the data file named by the system property
 * bwstub.datafile (see stubs/bw-sample.txt for the format).
 */
package com.sap.mw.jco;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The in-process BW system that answers the function modules a JCO.Client executes.
 */
final class BWSystem
{
    /** Each function module this system has, followed by the names of its tables. */
    private static final String[][] MODULES =
    {
        {"BAPI_MDPROVIDER_GET_LEVELS", "LEVELS"},
        {"BAPI_MDPROVIDER_GET_MEMBERS", "MEMBERS", "OPTIONAL_PROPERTIES"},
        {"BAPI_MDPROVIDER_GET_PROPERTIES", "PROPERTIES"},
        {"BAPI_MDPROVIDER_GET_VARIABLES", "VARIABLES"},
        {"BAPI_MDDATASET_CREATE_OBJECT", "COMMAND_TEXT"},
        {"BAPI_MDDATASET_SELECT_DATA"},
        {"BAPI_MDDATASET_GET_AXIS_DATA", "MNDTRY_PRPTYS", "OPTION_PRPTYS_KEYS", "OPTION_PRPTYS_VALS"},
        {"BAPI_MDDATASET_DELETE_OBJECT"}
    };

    /** The standard properties of an axis, which come first in its property keys. */
    private static final String[] STANDARD = {"MEMBER_NAME", "PARENT_UNIQUE_NAME", "PARENT_LEVEL", "DESCRIPTION"};

    /** One member row of the data file. */
    private static class Member
    {
        String cube, dim, hry, level, unam, name, caption, desc, parent;
        int levelNo;
        long ordinal;
        LinkedHashMap props = new LinkedHashMap();
    }

    /** A data set: its members, the requested properties, and the members they are counted among. */
    private static class DataSet
    {
        LinkedList tuples, props, scope;
    }

    private static boolean loaded = false;
    private static LinkedList members = new LinkedList();
    /** String[] {cube, variable name} */
    private static LinkedList variables = new LinkedList();
    private static Map dataSets = Collections.synchronizedMap(new HashMap());
    private static int lastId = 0;

    /** Returns the table names of a function module, or null for a module this system lacks. */
    static String[] getTables(String module)
    {
        for (int i = 0; i < MODULES.length; i++)
        {
            if (MODULES[i][0].equals(module))
                return Arrays.asList(MODULES[i]).subList(1, MODULES[i].length).toArray(new String[0]);
        }
        return null;
    }

    /** Runs a function: fills its export list and tables and sets RETURN (TYPE "E" on error). */
    static void execute(JCO.Function f)
    {
        load();
        JCO.ParameterList in = f.getImportParameterList();
        JCO.ParameterList tables = f.getTableParameterList();
        JCO.Structure ret = new JCO.Structure();
        f.getExportParameterList().setValue(ret, "RETURN");
        String cube = text(in.getValue("CUBE_NAM"));
        LinkedList scope = select(cube, text(in.getValue("DIM_UNAM")), text(in.getValue("HRY_UNAM")));
        String id = text(in.getValue("DATASETID"));
        String name = f.getName();
        String error = null;
        if (name.equals("BAPI_MDPROVIDER_GET_LEVELS"))
            error = getLevels(scope, tables.getTable("LEVELS"));
        else if (name.equals("BAPI_MDPROVIDER_GET_MEMBERS"))
            error = getMembers(scope, in, tables);
        else if (name.equals("BAPI_MDPROVIDER_GET_PROPERTIES"))
            error = getProperties(scope, tables.getTable("PROPERTIES"));
        else if (name.equals("BAPI_MDPROVIDER_GET_VARIABLES"))
            error = getVariables(cube, tables.getTable("VARIABLES"));
        else if (name.equals("BAPI_MDDATASET_CREATE_OBJECT"))
            error = createObject(tables.getTable("COMMAND_TEXT"), f.getExportParameterList());
        else if (name.equals("BAPI_MDDATASET_GET_AXIS_DATA"))
            error = getAxisData((DataSet) dataSets.get(id), tables);
        else if ((name.equals("BAPI_MDDATASET_SELECT_DATA") && !dataSets.containsKey(id))
                || (name.equals("BAPI_MDDATASET_DELETE_OBJECT") && dataSets.remove(id) == null))
            error = "Unknown data set " + id;
        if (error != null)
        {
            ret.setValue("E", "TYPE");
            ret.setValue(error, "MESSAGE");
        }
    }

    private static String getLevels(LinkedList scope, JCO.Table table)
    {
        if (scope.isEmpty())
            return "Unknown cube, dimension or hierarchy";
        LinkedList levels = new LinkedList();
        HashMap counts = new HashMap();
        for (Iterator it = scope.iterator(); it.hasNext();)
        {
            Member m = (Member) it.next();
            Long count = (Long) counts.get(m.level);
            if (count == null)
                levels.add(m);
            counts.put(m.level, Long.valueOf(count == null ? 1 : count.longValue() + 1));
        }
        Collections.sort(levels, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return ((Member) a).levelNo - ((Member) b).levelNo;
            }
        });
        table.clear();
        for (Iterator it = levels.iterator(); it.hasNext();)
        {
            Member m = (Member) it.next();
            row(table, "LVL_UNAM,LVL_NUMBER,LVL_CARDINALITY", new Object[] {m.level, Integer.valueOf(m.levelNo), counts.get(m.level)});
        }
        return null;
    }

    private static String getMembers(LinkedList scope, JCO.ParameterList in, JCO.ParameterList tables)
    {
        String level = text(in.getValue("LVL_UNAM"));
        LinkedList list = onLevel(scope, level);
        if (list.isEmpty())
            return "Unknown cube, dimension, hierarchy or level " + level;
        long start = number(in.getValue("START_ROW"), 0);
        long end = number(in.getValue("END_ROW"), list.size() - 1);
        JCO.Table rows = tables.getTable("MEMBERS");
        JCO.Table props = tables.getTable("OPTIONAL_PROPERTIES");
        rows.clear();
        props.clear();
        int i = 0;
        for (Iterator it = list.iterator(); it.hasNext(); i++)
        {
            Member m = (Member) it.next();
            if (i < start || i > end)
                continue;
            Long ordinal = Long.valueOf(m.ordinal);
            row(rows, "MEM_UNAM,MEM_NAM,MEM_ORDINAL,MEM_CAP,DSCRPTN,CHILDREN,PARENT_UNAM,PARENT_LVL,LVL_NUMBER",
                    new Object[] {m.unam, m.name, ordinal, m.caption, m.desc, Integer.valueOf(children(scope, m)),
                                  m.parent, Integer.valueOf(parentLevel(scope, m)), Integer.valueOf(m.levelNo)});
            for (Iterator p = m.props.entrySet().iterator(); p.hasNext();)
            {
                Map.Entry e = (Map.Entry) p.next();
                row(props, "MEM_ORDINAL,PRPTY_NAM,PRPTY_VAL", new Object[] {ordinal, e.getKey(), e.getValue()});
            }
        }
        return null;
    }

    private static String getProperties(LinkedList scope, JCO.Table table)
    {
        if (scope.isEmpty())
            return "Unknown cube, dimension or hierarchy";
        HashSet seen = new HashSet();
        table.clear();
        for (Iterator it = scope.iterator(); it.hasNext();)
        {
            for (Iterator p = ((Member) it.next()).props.keySet().iterator(); p.hasNext();)
            {
                Object name = p.next();
                if (seen.add(name))
                    row(table, "PRPTY_NAM", new Object[] {name});
            }
        }
        return null;
    }

    private static String getVariables(String cube, JCO.Table table)
    {
        table.clear();
        for (Iterator it = variables.iterator(); it.hasNext();)
        {
            String[] variable = (String[]) it.next();
            if (isCube(variable[0], cube))
                row(table, "VAR_UNAM", new Object[] {variable[1]});
        }
        if (table.getNumRows() == 0 && select(cube, null, null).isEmpty())
            return "Unknown cube " + cube;
        return null;
    }

    /** Reads the caller's one form of MDX statement and keeps its data set under a new id. */
    private static String createObject(JCO.Table command, JCO.ParameterList exports)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < command.getNumRows(); i++)
        {
            command.setRow(i);
            text.append(command.getString("LINE"));
        }
        String mdx = text.toString();
        int a = mdx.indexOf("NON EMPTY ");
        int b = mdx.indexOf(".MEMBERS ", a + 1);
        int c = mdx.indexOf("DIMENSION PROPERTIES ", b + 1);
        int d = mdx.indexOf(" ON AXIS", c + 1);
        int e = mdx.indexOf("FROM ", d + 1);
        // Only a statement holding "NON EMPTY ", ".MEMBERS ", "DIMENSION PROPERTIES ", " ON AXIS"
        // and "FROM " in this order is accepted, and the level, the property list and the cube are
        // cut out between those markers; a real BW system parses general MDX instead.
        if (a < 0 || b < 0 || c < 0 || d < 0 || e < 0)
            return "Cannot read MDX: " + mdx;
        String level = mdx.substring(a + "NON EMPTY ".length(), b).trim();
        String cube = mdx.substring(e + "FROM ".length()).trim();
        DataSet ds = new DataSet();
        ds.props = new LinkedList();
        String[] items = mdx.substring(c + "DIMENSION PROPERTIES ".length(), d).split(",");
        for (int i = 0; i < items.length; i++)
        {
            String item = items[i].trim();
            if (item.equals("MEMBER_NAME") || item.equals("PARENT_UNIQUE_NAME") || item.equals("DESCRIPTION"))
                continue;
            item = item.substring(item.lastIndexOf('[') + 1);
            ds.props.add(item.endsWith("]") ? item.substring(0, item.length() - 1) : item);
        }
        ds.scope = select(cube, null, null);
        ds.tuples = onLevel(ds.scope, level);
        if (ds.tuples.isEmpty())
            return "No members on level " + level + " of cube " + cube;
        String id = newId();
        dataSets.put(id, ds);
        exports.setValue(id, "DATASETID");
        return null;
    }

    private static String getAxisData(DataSet ds, JCO.ParameterList tables)
    {
        if (ds == null)
            return "Unknown data set";
        JCO.Table tuples = tables.getTable("MNDTRY_PRPTYS");
        JCO.Table keys = tables.getTable("OPTION_PRPTYS_KEYS");
        JCO.Table values = tables.getTable("OPTION_PRPTYS_VALS");
        tuples.clear();
        keys.clear();
        values.clear();
        LinkedList names = new LinkedList(Arrays.asList(STANDARD));
        names.addAll(ds.props);
        for (int k = 0; k < names.size(); k++)
            row(keys, "PRPTY_KEY,PRPTY_NAM", new Object[] {String.valueOf(k + 1), "[" + names.get(k) + "]"});
        long t = 0;
        for (Iterator it = ds.tuples.iterator(); it.hasNext(); t++)
        {
            Member m = (Member) it.next();
            Long ordinal = Long.valueOf(t);
            row(tuples, "TUPLE_ORDINAL,MEM_UNAM,MEM_CAP,LVL_NUMBER,CHILDREN", new Object[] {ordinal, m.unam, m.caption,
                    Integer.valueOf(m.levelNo), Integer.valueOf(children(ds.scope, m))});
            String[] standard = {m.name, m.parent, String.valueOf(parentLevel(ds.scope, m)), m.desc};
            for (int k = 0; k < names.size(); k++)
            {
                Object value = k < standard.length ? standard[k] : m.props.get(names.get(k));
                if (value != null)
                    row(values, "TUPLE_ORDINAL,PRPTY_KEY,PRPTY_VAL", new Object[] {ordinal, String.valueOf(k + 1), value});
            }
        }
        return null;
    }

    /** Appends a row to a table and sets the named fields (comma separated) to the values. */
    private static void row(JCO.Table table, String fields, Object[] values)
    {
        table.appendRow();
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++)
            table.setValue(values[i], names[i]);
    }

    /**
     * Returns the members of a cube, each unique name once; "$X" stands for the cube X and all
     * queries "X/...". A null dimension or hierarchy matches any.
     */
    private static LinkedList select(String cube, String dim, String hry)
    {
        LinkedList list = new LinkedList();
        HashSet seen = new HashSet();
        for (Iterator it = members.iterator(); it.hasNext();)
        {
            Member m = (Member) it.next();
            if (isCube(m.cube, cube) && (dim == null || dim.equals(m.dim)) && (hry == null || hry.equals(m.hry))
                    && seen.add(m.unam))
                list.add(m);
        }
        return list;
    }

    private static boolean isCube(String have, String want)
    {
        if (want == null)
            return false;
        want = strip(want);
        if (want.startsWith("$"))
        {
            want = want.substring(1);
            return have.equals(want) || have.startsWith(want + "/");
        }
        return have.equals(want);
    }

    /** Returns the members on a level; a null level means all. */
    private static LinkedList onLevel(LinkedList scope, String level)
    {
        if (level == null)
            return scope;
        LinkedList list = new LinkedList();
        for (Iterator it = scope.iterator(); it.hasNext();)
        {
            Member m = (Member) it.next();
            if (level.equals(m.level))
                list.add(m);
        }
        return list;
    }

    private static int children(LinkedList scope, Member m)
    {
        int n = 0;
        for (Iterator it = scope.iterator(); it.hasNext();)
        {
            Member child = (Member) it.next();
            if (child.dim.equals(m.dim) && child.parent.equals(m.unam))
                n++;
        }
        return n;
    }

    /** Returns the level number of a member's parent, 0 for a root. */
    private static int parentLevel(LinkedList scope, Member m)
    {
        for (Iterator it = scope.iterator(); it.hasNext();)
        {
            Member parent = (Member) it.next();
            if (parent.dim.equals(m.dim) && parent.unam.equals(m.parent))
                return parent.levelNo;
        }
        return 0;
    }

    private static synchronized String newId()
    {
        lastId++;
        return "DS" + lastId;
    }

    /** Reads the data file once; without one the system has no data. */
    private static synchronized void load()
    {
        if (loaded)
            return;
        loaded = true;
        String path = System.getProperty("bwstub.datafile");
        if (path == null)
            return;
        HashMap ordinals = new HashMap();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                if (line.trim().length() == 0 || line.trim().startsWith("#"))
                    continue;
                String[] f = line.split("\\|", -1);
                if (f[0].equals("VARIABLE") && f.length >= 3)
                    variables.add(new String[] {strip(f[1]), f[2]});
                else if (f.length >= 10)
                    members.add(member(f, ordinals));
            }
            reader.close();
        }
        catch (IOException e)
        {
            members.clear();
            variables.clear();
        }
    }

    /** Makes a member of a row's fields; its ordinal counts up per cube, dimension and hierarchy. */
    private static Member member(String[] f, HashMap ordinals)
    {
        Member m = new Member();
        m.cube = strip(f[0]);
        m.dim = f[1];
        m.hry = f[2];
        m.level = f[3];
        m.levelNo = Integer.parseInt(f[4].trim());
        m.unam = f[5];
        m.name = f[6];
        m.caption = f[7];
        m.desc = f[8];
        m.parent = f[9];
        String key = m.cube + "|" + m.dim + "|" + m.hry;
        Long next = (Long) ordinals.get(key);
        m.ordinal = next == null ? 0 : next.longValue();
        ordinals.put(key, Long.valueOf(m.ordinal + 1));
        for (int i = 10; i < f.length; i++)
        {
            int eq = f[i].indexOf('=');
            if (eq > 0)
                m.props.put(f[i].substring(0, eq), f[i].substring(eq + 1));
        }
        return m;
    }

    private static String strip(String cube)
    {
        return cube.startsWith("[") && cube.endsWith("]") ? cube.substring(1, cube.length() - 1) : cube;
    }

    private static String text(Object value)
    {
        return value == null ? null : value.toString();
    }

    private static long number(Object value, long unset)
    {
        if (value == null)
            return unset;
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}
