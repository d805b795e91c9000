package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code on every call.
 */
public final class DownloadIdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger((int)(System.currentTimeMillis() & 0xFFFFF));

	private DownloadIdGenerator()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
