/*
 * Records which object stands in for a given source object, so a copy routine can reuse a copy it
 * has already made. Default keeps the mapping keyed by object identity, not equals; ByPass stores
 * nothing and hands back the source itself.
 */
package com.draririo.albizia.util;

import java.util.IdentityHashMap;

public interface CopyUtility
{
	Object getRef(Object src);

	void setRef(Object src, Object ref);

	public static class Default extends IdentityHashMap<Object, Object> implements CopyUtility
	{
		public Object getRef(Object src)
		{
			return get(src);
		}

		public void setRef(Object src, Object ref)
		{
			put(src, ref);
		}
	}

	public static class ByPass implements CopyUtility
	{
		public Object getRef(Object src)
		{
			return src;
		}

		public void setRef(Object src, Object ref)
		{}
	}
}
