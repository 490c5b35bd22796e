package net.renvatec;

import app.protocol.Keyed;
import app.protocol.WireToken;

/**
 * Answers of the protocol, each carried by a wire token.
 */
public enum Answer implements Keyed
{
	ANSWER_SUCCESS(WireToken.TOKEN_OK),
	ANSWER_ERROR(WireToken.TOKEN_ERROR),
	ANSWER_UNAUTHORISED(WireToken.TOKEN_UNAUTHORISED),
	ANSWER_ABORTED(WireToken.TOKEN_ABORTED),

	/**
	 * Several answers share TOKEN_META_COMPLEX, so their wire names are identical and cannot tell
	 * them apart.
	 */
	ANSWER_DATA(WireToken.TOKEN_META_COMPLEX),

	ANSWER_REG(WireToken.TOKEN_META_COMPLEX),
	
	ANSWER_CRC32(WireToken.TOKEN_META_COMPLEX),

	ANSWER_ECHO(WireToken.TOKEN_META_COMPLEX),

	;

	private final WireToken token;

	Answer(final WireToken token)
	{
		this.token = token;
	}

	@Override
	public final String wireName()
	{
		return token.wireName();
	}

	public final Keyed getKeyed()
	{
		return token;
	}

	/**
	 * Answers carried by a complex meta token count as ANSWER_SUCCESS.
	 */
	public final Answer normalized()
	{
		// Every answer on the complex meta token collapses to ANSWER_SUCCESS. Other answers return
		// unchanged.
		return token == WireToken.TOKEN_META_COMPLEX ? ANSWER_SUCCESS : this;
	}
}
