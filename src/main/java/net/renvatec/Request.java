/*
 * Protocol request names as sent on the wire: each constant's own name, except REG_WRITE, which is
 * sent as REG.
 */
package net.renvatec;

import app.protocol.Keyed;

/**
 * defines the protocols possible requests
 */
public enum Request implements Keyed
{
	TOUCH,
	LOG,
	SERVICE,
	ROOFLIGHT,

	REG_WRITE
	{
		@Override
		public String wireName()
		{
			return "REG";
		}
	},;

	@Override
	public String wireName()
	{
		return name();
	}
};
