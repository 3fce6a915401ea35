/*
 * A stand-in for SAP's Java Connector 2, written for this project from what its callers need.
 * It is not SAP's code.
 */
package com.sap.mw.jco;

/**
 * The description of one function module in a repository.
 */
public interface IFunctionTemplate
{
    /** Returns a new function with an empty import list, a RETURN structure and empty tables. */
    JCO.Function getFunction();

    /** Returns a new, empty import parameter list. */
    JCO.ParameterList getRequest();
}
