package com.draririo.albizia.bdd;

/**
 * Statistics about BDD creation
 * 
 */
public class BDDTableStat extends BDDTable
{
	/**
	 * Access in the HashTable
	 */
	protected long stat_hashtable_count;

	/**
	 * GC statistics
	 */
	protected int stat_gc_count;
	protected long stat_gc_freed;
	protected long stat_gc_time;
	protected long stat_grow_time;
	protected long stat_notify_time;

	// --- BDDTable Management -------------------------------------------------

	/**
	 * Overloading as we want to know all garbage retrieval
	 */
	@Override
	public int gc()
	{
		// Wall-clock time of each collection adds to stat_gc_time, and the count each collection
		// returns adds to stat_gc_freed.
		final long time = System.currentTimeMillis();
		stat_gc_count++;

		final int new_free = super.gc();
		stat_gc_freed += new_free;
		stat_gc_time += (System.currentTimeMillis() - time);
		return new_free;
	}

	/**
	 * Overloading as we want to count all HashTable accesses
	 */
	@Override
	public int add(short v, int f0, int f1)
	{
		// Counts every call, whether add finds an existing node or creates a new one.
		stat_hashtable_count++;
		return super.add(v, f0, f1);
	}

	/**
	 * Get new BDDTableStat Page
	 */
	@Override
	protected boolean addPage()
	{
		boolean result;
		// The whole addPage call is timed, whatever its result.
		final long time = System.currentTimeMillis();
		result = super.addPage();
		stat_grow_time += (System.currentTimeMillis() - time);
		return result;
	}

	// --- Statistics Control --------------------------------------------------
	@Override
	public void showStats()
	{
		System.out.println("NT nodes/free/#grow/grow-time/dead/root: " +
				_nodes_stored + "/" + _nodes_free + "/" + getPageNbr() + "/" + 
				stat_grow_time + "/" + _nodes_dead + "/" + countRootNodes());
		super.showStats();
		System.out.println("HT chain/access: " + stat_hashtable_hit + "/" + 
				stat_hashtable_count);
		System.out.println("GC #times/#freed/gc-time: " + stat_gc_count + "/" + 
				stat_gc_freed + "/" + stat_gc_time);
	}

	@Override
	public int countRootNodes()
	{
		int c = 0;
		// Every slot below _nodes_max is scanned, and only valid ones are inspected.
		for(int i = 0; i < _nodes_max; i++)
		{
			if(isValid(i))
			{
				// A node counts as a root when its reference count is positive and not the
				// saturated value, whose real count is unknown.
				if(getRef(i) > 0 && getRef(i) != NOD_REF_MAXCOUNT) // Saturation
				{
					c++;
				}
			}
		}

		return c;
	}

	/* Clear all statistics. */
	@Override
	public void clear()
	{
		// The table is cleared first, then the chain, access, GC and timing counters are reset.
		super.clear();
		stat_hashtable_hit = 0;
		stat_hashtable_count = 0;
		stat_gc_count = 0;

		stat_notify_time = 0;
		stat_grow_time = 0;
		stat_gc_time = 0;
		stat_gc_freed = 0;
	}
}
