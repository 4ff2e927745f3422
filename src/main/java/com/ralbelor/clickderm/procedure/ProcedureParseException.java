/*
 * Checked exception for a procedure definition that cannot be built into pages, carrying either a
 * message or a cause.
 */
package com.ralbelor.clickderm.procedure;

public class ProcedureParseException
extends Exception
{
	
	
	private static final long serialVersionUID = 1L;

	public ProcedureParseException(final String string)
	{
		super(string);
	}

	public ProcedureParseException(final Throwable cause)
	{
		super(cause);
	}
	
}
