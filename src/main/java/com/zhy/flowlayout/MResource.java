package com.zhy.flowlayout;

import android.content.Context;

/**
 * Looks resources up by type and name in the context's own package, so the demo needs no R import.
 */
public class MResource
{
	public static int getIdByName(Context context, String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
