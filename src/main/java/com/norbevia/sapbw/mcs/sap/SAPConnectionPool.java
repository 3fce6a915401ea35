package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.DimensionInfo;
import com.norbevia.sapbw.mcs.cache.LogonInfo;
import com.sap.mw.jco.JCO;

import java.util.Properties;

/**
 * The SAPConnectionPool handles creating a pool of JCO.Client objects and providing 
 * access to them via the getClient method.
 *
 */
public class SAPConnectionPool
{

    private String poolName;

    /**
     * SAPConnectionPool Constructor - creates an instance of a JCO Connection Pool.
     * If a pool has previously been defined with the same server and user, the
     * existing pool of connections is used.
     *
     */
    public SAPConnectionPool(DimensionInfo dimInfo, LogonInfo logInfo, int poolSize)
    {
        // Key shared with the JCO pool manager, so every instance for the same server and user
        // maps to one pool; for example, server "srv" and user "u1" give "srv:u1".
        poolName = dimInfo.getServerName() + ":" + logInfo.getUserName();
        JCO.Pool pool = JCO.getClientPoolManager().getPool(poolName);
        // Only the first instance for a key registers the pool. Later instances reuse it with its
        // original size and logon properties and ignore their own arguments.
        if (pool == null)
        {
            MCServer.getLogger().debug("SAPConnectionPool.CTOR " + Thread.currentThread().toString(), "Creating JCO.Pool (" + poolName + ")");
            Properties logonProps = new Properties();
            logonProps.put("jco.client.client", dimInfo.getClientNumber());
            logonProps.put("jco.client.user", logInfo.getUserName());
            logonProps.put("jco.client.passwd", logInfo.getPassWord());
            logonProps.put("jco.client.codepage", dimInfo.getCodePage());

            if (dimInfo.getServerType() == "MESSAGE_SERVER")
            {
                logonProps.put("jco.client.r3name", dimInfo.getSystemID());
                logonProps.put("jco.client.group", dimInfo.getLogonGroup());
                logonProps.put("jco.client.mshost", dimInfo.getServerName());
            }
            else
            {
                logonProps.put("jco.client.ashost", dimInfo.getServerName());
                logonProps.put("jco.client.sysnr", dimInfo.getSystemNumber());
            }
            // JCO.Repository and getClient find the pool by this same name through getPoolName.
            JCO.addClientPool(poolName, poolSize, logonProps);

        }
        else
        {
            MCServer.getLogger().debug("SAPConnectionPool.CTOR " + Thread.currentThread().toString(), "Using existing JCO.Pool (" + poolName + ")");
        }

    }

    /** Returns the name of the SAPConnection Pool */
    public String getPoolName()
    {
        return poolName;
    }

    /**
     * Gets a JCO.Client connection from the pool.
     *
     * @return The JCO Client connection
     *
     */
    public JCO.Client getClient() throws JCO.Exception
    {
        MCServer.getLogger().debug("SAPConnectionPool.getClient " + Thread.currentThread().toString(), "Getting JCO.Client for Pool (" + poolName + ")");
        return JCO.getClient(poolName);
    }

    /**
     * Releases a JCO Client connection back into the pool.
     *
     * @param client The JCO Client connection to release
     *
     */
    public void releaseClient(JCO.Client client) throws JCO.Exception
    {
        MCServer.getLogger().debug("SAPConnectionPool.releaseClient " + Thread.currentThread().toString(), "Releasing JCO.Client (" + client.getClient() + ")");
        // Each client taken with getClient has to come back through here, or it stays checked out
        // of the pool.
        JCO.releaseClient(client);

    }

   
}
