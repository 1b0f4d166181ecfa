package com.draririo.albizia.bdd;

import com.draririo.albizia.Resources;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Properties;

/**
 *
 *  <h2>Overview</h2>
 *
 *  The <code>{@link com.draririo.albizia.bdd.BDDTable}</code> is the elementary structure for BDD computing.
 * Each BDD is coded by an {@code int} and the table contains informations about each variables:
 *
 * <UL>
 *  <LI>Type (keep a specific information about inner or user type)
 *  </LI>
 *  <LI>Flag (used to mark nodes while walking the graph)
 *  </LI>
 *  <LI>Validity (a non valid BDD cannot be used to compute other node and this information avoid any error)
 *  </LI>
 *  <LI>Variable occurrence,</LI>
 *  <LI>Low branching link (const false if {@code 0}),</LI>
 *  <LI>High branching link,</LI>
 *  <LI>Reference counter (to keep sharing information about each BDD. A BDD can be accessible for several BDDs).</LI>
 *  <LI>Next node in the same hash chain (or in the free list).</LI>
 * </UL>
 *
 *  <H2>Efficiency</H2>
 *
 *  Each BDD uses 128bits (4 {@code int}). The first one holds the type (3 bits), the reference counter (13 bits),
 * the flag, the validity and the variable (14 bits). Nodes are stored in pages of <code>BDD_PAGE_SIZE</code>
 * nodes.
 *
 *
 *  <H2>Memory Management</H2>
 *
 * When a node is needed, the free list is used first. If it is empty and more than 15% of the nodes are "dead"
 * (non referenced BDDs), the garbage collector is called. Otherwise the next unused node of the allocated pages
 * is taken, and when all pages are full a new page (<code>BDD_PAGE_SIZE</code> nodes) is added as long as
 * <code>_pages_max</code> is not reached. If that fails, a forced garbage collector is run:
 *
 * <ul>
 * <li> If it frees some nodes and the ratio between stored nodes and free nodes is not too high
 * (under <code>_gcForceLimit</code>) then the allocation is done.
 * <li> Otherwise the <code>OutOfMemory</code> error is raised. All precautions must
 * be taken to ensure that <code>OutOfMemory</code> is not raised.
 * </ul>
 *
 * <H2>Hashing</H2>
 *
 * All BDD already added to the table are coded via a hash function that enables the fastest BDD creation.
 *
 *
 */
public class BDDTable implements BDDManager.BDDInitialisable {

	/**
	 * Definition of page size in the table (number of node by pages)
	 */
	private static final int BDD_PAGE_SHIFT = 16;
	private static final int BDD_PAGE_SIZE = 1 << BDD_PAGE_SHIFT;

	/**
	 * Handle bits 16 to 30 select the page and bits 0 to 15 the node in it. This mask keeps bit
	 * 31, so the accessors without a P suffix expect a non-negated handle; the P variants strip it
	 * first.
	 */
	private static final int BDD_MK_TAB = 0xFFFF << BDD_PAGE_SHIFT; // Table number
	private static final int BDD_MK_NOD = 0xFFFF; // Node index in the page

	/******************************
	 * Definition of node elements
	 */

	/**
	 * Number of int by node
	 */
	private static final int NOD_WIDTH = 4;

	/**
	 * Node data (type, reference count, flag, validate, variable)
	 */
	private static final int NOD_OFS_DATA = 0;
	/**
	 * The type occupies bits 29 to 31; after the shift by 29 a type reads as 0 to 7.
	 */
	private static final int NOD_MK_TYPE = 0xE << 28;
	private static final int NOD_SH_TYPE = 29;
	/**
	 * The reference count occupies bits 16 to 28 (13 bits, 0 to 8191). With the flag (bit 15),
	 * valid (bit 14) and variable (bits 0 to 13) it fills the first int of a node.
	 */
	private static final int NOD_MK_REF = 0x1FFF << 16;
	private static final int NOD_SH_REF = 16;
	private static final int NOD_MK_FLAG = 0x1 << 15; // bit 16
	private static final int NOD_MK_VALID = 0x1 << 14;
	private static final int NOD_MK_VAR = 0x3FFF;

	/**
	 * Node first branch (active) - Low branch
	 */
	private static final int NOD_OFS_F0 = 1;

	/**
	 * Node second branch (inactive) - High branch
	 */
	private static final int NOD_OFS_F1 = 2;
	/**
	 * Bit 31 of a handle marks a complemented edge; _one is _zero with this bit set. It must be
	 * cleared with address before a handle indexes a page, and add never stores it in the low
	 * branch.
	 */
	private static final int NOD_MK_NEG = 0x1 << 31; // bit 32

	/**
	 * Next node in the hash chain or in the free list
	 */
	private static final int NOD_OFS_NEXT = 3;

	/**
	 * All 13 count bits set (8191) marks a node made by add but never passed to ref. getRef
	 * reports it as 0, gc does not mark it as a root, and it is not counted among the dead nodes.
	 */
	static final short NOD_REF_INIT = (short) ((1 << 13) - 1);
	/**
	 * Saturation value 4095. ref and deref never change a count equal to it, so the node is never
	 * collected. A count that climbs to 4095 through ref becomes saturated the same way.
	 */
	static final short NOD_REF_MAXCOUNT = (short) ((1 << 12) - 1);

	/**
	 * Initial capacity of the page array (also used as its growth step).
	 */
	private static final int BDD_PAGES_DEFAULT = 1000;

	/**
	 * Page in the Table (divide by <code>BDD_PAGE_SIZE</code>)
	 */
	private BDDPage[] _pages;

	/**
	 * Effective number of pages in the table
	 */
	private int _pages_nbr;

	class BDDPage {
		private int[] _nodes;

		BDDPage() {
			try {
				// One page holds 65536 nodes of 4 ints, 262144 ints (1 MiB), the size that is
				// logged.
				_nodes = new int[BDD_PAGE_SIZE * NOD_WIDTH];
			} catch (OutOfMemoryError ex) {
				BDDTableLog.logOutOfMemory((1024L * 1024L), "int", ex);
			}
			for (int i = 0; i < _nodes.length; i += NOD_WIDTH) {
				_nodes[i + NOD_OFS_DATA] = 0;
				_nodes[i + NOD_OFS_F0] = 0;
				_nodes[i + NOD_OFS_F1] = 0;
				_nodes[i + NOD_OFS_NEXT] = 0;
			}
		}

		void cleanup() {
			_nodes = null;
		}

		void clear() {
			Arrays.fill(_nodes, 0);
		}

		public long getMemoryUsage() {
			if (_nodes != null) {
				// Bytes at 4 per int: one page is 65536 * 4 * 4 = 1048576 bytes.
				return _nodes.length * 4;
			}
			return 0;
		}
	}

	/**
	 * Tells the number of allocated pages. This method is valid only when initialisation is done.
	 *
	 * @return number of allocated pages.
	 */
	public int getPageNbr() {
		return _pages_nbr;
	}

	/**
	 * Maximum number of pages
	 */

	private int _pages_max = BDD_PAGE_SIZE / 2;

	/**
	 * Index on the free space
	 */
	private int _pages_cur_node;

	/**
	 * Effective maximum capacity
	 */
	protected int _nodes_max;

	/**
	 * Number of nodes currently in node-table
	 */
	protected int _nodes_stored;

	public final int getStoredNodes() {
		return _nodes_stored;
	}

	private final void setNext(int bdd, int v) {
		// Example: handle 0x00020005 is node 5 of page 2, whose four ints start at index 5 * 4 =
		// 20 of that page's array. Since page * 65536 + node equals the handle, handles are also
		// dense global node indices.
		_pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_NEXT] = v;
	}

	private final int getNext(int bdd) {
		return _pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_NEXT];
	}

	private final short getRefPlain(int bdd) {
		return (short) ((_pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] & NOD_MK_REF) >>> NOD_SH_REF);
	}

	public final short getRef(int bdd) {
		short result = getRefPlain(bdd);
		if (result == BDDTable.NOD_REF_INIT) {
			return 0;
		}
		return (result);
	}

	public final int ref(int bdd) {
		// Negated handles are accepted, and the handle is returned unchanged so calls can wrap an
		// add result.
		int abdd = address(bdd); // to protect from negative node
		BDDPage pge = _pages[(abdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT];
		int idxNode = (abdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA;
		int ref = (pge._nodes[idxNode] & NOD_MK_REF) >>> BDDTable.NOD_SH_REF;
		if (ref == BDDTable.NOD_REF_MAXCOUNT) {
			// saturate has been set, nothing more can be done.
			return bdd;
		}
		// A fresh node goes to 1 without touching _nodes_dead because it was never counted as
		// dead. A node at 0 was counted, so it leaves that count.
		if (ref == BDDTable.NOD_REF_INIT) {
			ref = 1;
		} else if (ref == 0) {
			ref = 1;
			// you are recalled from the dead !
			_nodes_dead--;
		} else {
			ref++;
		}
		pge._nodes[idxNode] = (pge._nodes[idxNode] & ~NOD_MK_REF) | (ref << BDDTable.NOD_SH_REF);
		return bdd;
	}

	public final int deref(int bdd) {
		int abdd = address(bdd); // to protect from negative node
		BDDPage pge = _pages[(abdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT];
		int idxNode = (abdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA;
		int ref = (pge._nodes[idxNode] & NOD_MK_REF) >>> BDDTable.NOD_SH_REF;
		if (ref == BDDTable.NOD_REF_MAXCOUNT) { // if marked as saturated,
			// nothing more can be done.
			return bdd;
		}
		// Dropping to 0 makes the node dead. It stays in the table and ref can revive it until gc
		// frees it. A count already at 0 is written back unchanged.
		if (ref == 1) {
			ref = 0;
			// beware of the pit !
			_nodes_dead++;
		} else if (ref > 0) {
			ref--;
		}
		// if 0, nothing to do.
		pge._nodes[idxNode] = (pge._nodes[idxNode] & ~NOD_MK_REF) | (ref << BDDTable.NOD_SH_REF);
		return bdd;
	}

	/**
	 * Set the reference count of a BDD to <code>NOD_REF_MAXCOUNT</code>, which tells that the result is
	 * able to hold more than <code>NOD_REF_MAXCOUNT</code> but it counted like infinity (memory only).
	 * The node can't be released anymore.
	 *
	 * @param bdd the address of the BDD to manage.
	 * @return true if the node was already saturated
	 */
	public final boolean saturate(int bdd) {
		bdd = address(bdd); // to protect from negative node
		BDDPage pge = _pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT];
		int idxNode = (bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA;
		int ref = (pge._nodes[idxNode] & NOD_MK_REF) >>> BDDTable.NOD_SH_REF;
		if (ref == BDDTable.NOD_REF_MAXCOUNT) {
			return true;
		}
		// The count is overwritten whatever its previous value.
		pge._nodes[idxNode] = (pge._nodes[idxNode] & ~NOD_MK_REF) | (BDDTable.NOD_REF_MAXCOUNT << BDDTable.NOD_SH_REF);
		return false;
	}

	final int getData(int bdd) {
		return _pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA];
	}


	/*****************************************
	 * Individual node accessing
	 *****************************************/
	public final short getVar(int bdd) {
		return (short) (_pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] & NOD_MK_VAR);
	}

	public final short getVarP(int bdd) {
		return (short) (_pages[((bdd & Integer.MAX_VALUE) & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[((bdd & Integer.MAX_VALUE) & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] & NOD_MK_VAR);
	}

	public final int getF0(int bdd) {
		return _pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_F0];
	}

	public final int getF0P(int bdd) {
		return _pages[((bdd & Integer.MAX_VALUE) & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[((bdd & Integer.MAX_VALUE) & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_F0];
	}

	public final int getF1(int bdd) {
		return _pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_F1];
	}

	public final int getF1P(int bdd) {
		return _pages[((bdd & Integer.MAX_VALUE) & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[((bdd & Integer.MAX_VALUE) & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_F1];
	}


	/**
	 * Low branching with invertion.
	 *
	 * @param bdd the source BDD to analyze
	 * @return low branching with transformation
	 */
	public final int getPolarizedF0(int bdd) {
		// Complement edges: the children of a negated node are read from its positive address and
		// negated in turn.
		return isNegate(bdd)
				? BDDTable.negate(getF0(BDDTable.address(bdd)))
				: getF0(bdd);
	}

	/**
	 * high branching with invertion.
	 *
	 * @param bdd the source BDD to analyze
	 * @return high branching with transformation
	 */
	public final int getPolarizedF1(int bdd) {
		return isNegate(bdd)
				? BDDTable.negate(getF1(BDDTable.address(bdd)))
				: getF1(bdd);
	}

	/**
	 * Type is used by builders to distinguish some BDDs specifics operations (typically, conditions on NBDD)
	 *
	 * @param bdd given bdd to analyse
	 * @return type of the bdd, as stored in the 3 type bits of the node
	 */
	public final char getType(int bdd) {
		return (char) ((_pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] & NOD_MK_TYPE) >>> NOD_SH_TYPE);
	}

	/**
	 * set the bdd type (only the low bits that fit in the type field are kept)
	 *
	 * @param bdd given bdd to set
	 * @param type given type to set
	 * @return the same bdd set
	 */
	public final int setType(int bdd, char type) {
		BDDPage pge = _pages[(BDDTable.address(bdd) & BDD_MK_TAB) >>> BDD_PAGE_SHIFT];
		int idxNode = (BDDTable.address(bdd) & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA;
		// Only the low 3 bits of type survive the shift by 29; higher bits fall off the int.
		pge._nodes[idxNode] = (pge._nodes[idxNode] & ~NOD_MK_TYPE) | ((type & 0xFFF) << NOD_SH_TYPE);
		return bdd;
	}

	final boolean isFlag(int bdd) {
		return (_pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] & NOD_MK_FLAG) != 0;
	}

	final void setFlag(int bdd) {
		_pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] |= NOD_MK_FLAG;
	}

	final void unsetFlag(int bdd) {
		_pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] &= ~NOD_MK_FLAG;
	}

	public final boolean isValid(int bdd) {
		return (_pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] & NOD_MK_VALID) != 0;
	}

	public final boolean isValidP(int bdd) {
		return (_pages[((bdd & Integer.MAX_VALUE) & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[((bdd & Integer.MAX_VALUE) & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] & NOD_MK_VALID) != 0;
	}

	protected final void invalidate(int bdd) {
		_pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT]._nodes[(bdd & BDD_MK_NOD) * NOD_WIDTH + NOD_OFS_DATA] &= ~NOD_MK_VALID;
	}

	/**
	 * v is ORed in without a mask, so it must stay within 14 bits (0 to 16383); a larger value
	 * would set the valid, flag or count bits. The node is marked valid and its chain link
	 * cleared, and the caller links it.
	 */
	protected final void assign(int bdd, short v, int f0, int f1, short ref) {
		BDDPage page = _pages[(bdd & BDD_MK_TAB) >>> BDD_PAGE_SHIFT];
		int idxNode = (bdd & BDD_MK_NOD) * NOD_WIDTH;
		page._nodes[idxNode + BDDTable.NOD_OFS_DATA] = (ref << BDDTable.NOD_SH_REF) | v | NOD_MK_VALID;
		page._nodes[idxNode + NOD_OFS_F0] = f0;
		page._nodes[idxNode + NOD_OFS_F1] = f1;
		page._nodes[idxNode + NOD_OFS_NEXT] = 0;
	}

	/*****************************************
	 * Hash Table Size
	 * Prime sizes close to powers of 2
	 *****************************************/

	private static int[] __HASH_PRIME_SIZE = new int[]{
			31,
			61,
			127,
			251,
			509,
			1021,
			2039,
			4093,
			8191,
			16381,
			32749,
			65521,
			131071,
			262139,
			524287,
			1048573,
			2097133,
			4194301,
			8388593,
			16777213,
			33554393,
			67108859,
			134217689
	};

	/**
	 * Primary table holding the first node in each hash chain
	 */
	private int[] _hashtable;


	// hash enlarge limite,
	int _hashtableEnlargeLimit;

	boolean _hashtableEnlargeStop;

	double _hashtableEnlargeRatio = 0.5;

	/**
	 * Size of HashTable
	 */
	int _hashtableSize = 32749;

	/**
	 * Maximum size of HashTable
	 */
	int _hashtableMax = __HASH_PRIME_SIZE[15];

	/**
	 * Zero and one nodes
	 */
	public int _zero, _one;

	/**
	 * Number of dead nodes in the node-table
	 */
	protected int _nodes_dead;

	/**
	 * Number of free nodes in the node-table
	 */
	protected int _nodes_free;

	/**
	 * Index of first free node in node-table
	 */
	private int _nodes_first;

	/**
	 * Stack of roots kept alive by the garbage collector, and stack used to flag sub-graphs
	 */
	protected int[] work_stack;
	protected int[] stackSetDepth;
	protected int work_stack_tos;

	protected long stat_hashtable_hit;

	public final int getOne() {
		return _one;
	}

	public final int getZero() {
		return _zero;
	}

	public static final int negate(int bdd) {
		return bdd ^ NOD_MK_NEG;
	}

	public static final int address(int bdd) {
		return bdd & Integer.MAX_VALUE;
	}

	/**
	 * Test the negation of the BDD
	 *
	 * @param bdd given BDD to test
	 * @return true if the BDD is negation (false if positive)
	 */
	public static final boolean isNegate(int bdd) {
		return (bdd & NOD_MK_NEG) != 0;
	}

	/**
	 * Create a new BDD table without initialisation.
	 */
	BDDTable() {
	}

	/**
	 * Create a new BDD table, initialised if requested.
	 *
	 * @param init is the initialization is requested.
	 */
	public BDDTable(boolean init) {
		if (init) {
			initialise();
		}
	}

	@Override
	public void initialise(Properties props) {
		String startName = BDDTable.class.getName();
		// Only keys starting with the class name are read, and only the part after the last dot is
		// matched, ignoring case, e.g. com.draririo.albizia.bdd.BDDTable.MaxPage. A value that is not
		// a number throws NumberFormatException.
		for (String key : props.stringPropertyNames()) {
			if (!key.startsWith(startName)) {
				continue;
			}
			String prop = props.getProperty(key);
			int pos = key.lastIndexOf('.');
			if (pos != -1) {
				key = key.substring(pos);
			}

			if (key.equalsIgnoreCase(".MaxPage")) {
				_pages_max = Integer.parseInt(prop);
				// Values out of range fall back to 32768, the most pages whose number fits in bits
				// 16 to 30 of a handle without touching the negation bit.
				if (_pages_max > BDD_PAGE_SIZE / 2 || _pages_max <= 0) {
					_pages_max = BDD_PAGE_SIZE / 2;
				}
			} else if (key.equalsIgnoreCase(".HashTableSize")) {
				// Rounded up to the first probable prime above the value, e.g. 1000 becomes 1009.
				_hashtableSize = BigInteger.valueOf(Integer.parseInt(prop)).nextProbablePrime().intValue();
			} else if (key.equalsIgnoreCase(".HashTableMax")) {
				_hashtableMax = BigInteger.valueOf(Integer.parseInt(prop)).nextProbablePrime().intValue();
			} else if (key.equalsIgnoreCase(".HashTableRatio")) {
				_hashtableEnlargeRatio = Double.parseDouble(prop);
			} else if (key.equalsIgnoreCase(".GCForceLimit")) {
				_gcForceLimit = Integer.parseInt(prop);
			}
		}

		if (_hashtableSize > _hashtableMax) {
			_hashtableSize = _hashtableMax;
		}
		initialise();
	}

	/**
	 * Initialise all the base stuff:
	 * <ul>
	 * <li>the initial page in <code>_pages</code> (all pages).
	 * <li>the maximum size of the node table (all pages
	 * included).
	 * <li>the hash table (with default prime size <code>_hashtableSize</code>.
	 * <li>the 2 BDDs <code>_zero</code> (variable {@code 0}) and <code>_one</code> (the negation of <code>_zero</code>).
	 * <li>BDD memory management (stacks).
	 * </ul>
	 *
	 */
	private void initialise() {
		_pages = new BDDPage[BDD_PAGES_DEFAULT];
		_pages[0] = new BDDPage();
		_pages_nbr = 1;
		_pages_cur_node = 0;
		_nodes_max = (_pages_nbr) * BDD_PAGE_SIZE;
		// The hash table must exist before add. _zero is the first node allocated, so it gets
		// handle 0, and saturating it keeps it through every gc.
		_hashtable = new int[_hashtableSize];
		_hashtableEnlargeStop = _hashtableSize >= _hashtableMax;
		_hashtableEnlargeLimit = (int) (_hashtableEnlargeRatio * _hashtable.length);
		_zero = add((short) 0, 0, 0);
		saturate(_zero);
		_one = negate(_zero);
		// The free list counters are set after add. add could not use the free list here because
		// _nodes_free starts at 0.
		_nodes_first = 0;
		_nodes_free = 0;
		_nodes_dead = 0;
		// The marking stack holds 32 entries; deeper walks fall back to recursion.
		work_stack = new int[32];
		stackSetDepth = new int[work_stack.length];
		work_stack_tos = 0;
		stat_hashtable_hit++;
	}

	/**
	 * Number of dead nodes (not alive).
	 *
	 * @return number of dead (not referenced, though maybe still reached from another BDD) nodes in the table.
	 */
	public int getDeadNodes() {
		return _nodes_dead;
	}

	/**
	 * Cleans <code>BDDTable</code> after use.
	 * All created nodes can't be used anymore.
	 */
	public void cleanup() {
		// After cleanup every accessor fails, since _pages is null.
		for (int i = _pages_nbr - 1; i >= 0; i--) {
			_pages[i].cleanup();
		}
		_pages = null;
		work_stack = null;
		stackSetDepth = null;
		_hashtable = null;
	}

	/**
	 * Cleans <code>BDDTable</code> after use.
	 * The allocation of the page is kept in order to avoid a new allocation.
	 */
	public void clear() {
		// Pages keep their arrays but are zero-filled, which also clears every valid bit.
		for (int i = _pages_nbr - 1; i >= 0; i--) {
			_pages[i].clear();
		}
		_pages_cur_node = 0;
		Arrays.fill(_hashtable, 0);
		_zero = add((short) 0, 0, 0);
		saturate(_zero);
		_one = negate(_zero);
		_nodes_first = 0;
		_nodes_free = 0;
		_nodes_dead = 0;
		_nodes_stored = 0;
		work_stack_tos = 0;
	}

	/**
	 * Ratio for forcing the gc before allocating a node
	 */
	int _gcForceLimit = 10000;

	/**
	 * Compress the node-table by removing dead nodes. Every node reachable from
	 * the work stack or from a referenced node is flagged. Then the hash table
	 * is browsed: flagged nodes are kept in their hash chain and the other
	 * valid nodes are invalidated and moved to the free list.
	 *
	 * @return the number of nodes the garbage collector has added to the free nodes.
	 */
	public int gc() {
		// set the flag on each root
		for (int i = 0; i < work_stack_tos; i++) {
			// Marking starts at the work stack roots, then takes every node with a real count
			// (neither 0 nor NOD_REF_INIT) together with its whole sub-graph. _zero is saturated,
			// so it is always kept.
			setFlagDepth(BDDTable.address(work_stack[i]));
		}
		for (int iPge = 0; iPge < _pages_nbr; iPge++) {
			BDDPage pge = _pages[iPge];
			for (int iNod = 0; iNod < BDD_PAGE_SIZE; iNod++) {
				if ((pge._nodes[iNod * NOD_WIDTH + NOD_OFS_DATA] & NOD_MK_FLAG) != 0) {
					continue;
				}
				// referenced nodes not yet flagged
				int ref = (pge._nodes[iNod * NOD_WIDTH + NOD_OFS_DATA] & NOD_MK_REF) >>> BDDTable.NOD_SH_REF;
				if (ref != 0 && ref != NOD_REF_INIT) {
					setFlagDepth(iPge * BDD_PAGE_SIZE + iNod);
				}
			}
		}
		// now walk the hash table
		int old_free = _nodes_free;
		int dead = 0;
		// Each chain is rebuilt from its kept nodes only, in reverse order. Unmarked valid nodes
		// are invalidated and pushed onto the free list. Every flag is cleared here, so the next
		// walk starts with no marks.
		for (int iNod = 0; iNod < _hashtable.length; iNod++) {
			int curBdd = _hashtable[iNod];
			int okBdd = 0;
			while (curBdd != 0) {
				int nextBdd = getNext(curBdd);
				if (isFlag(curBdd)) {
					if (getRefPlain(curBdd) == 0) {
						dead++;
					}
					setNext(curBdd, okBdd);
					okBdd = curBdd;
				} else if (isValid(curBdd)) {
					setNext(curBdd, _nodes_first);
					_nodes_first = curBdd;
					invalidate(curBdd);
					_nodes_free++;
					_nodes_stored--;
				}
				unsetFlag(curBdd);
				curBdd = nextBdd;
			}
			_hashtable[iNod] = okBdd;
		}
		// stats update
		_nodes_dead = dead;
		// Each dead node was either freed or is reachable from a marked node; the kept ones stay
		// counted as dead.
		return _nodes_free - old_free;
	}

	/**
	 * How many times the enlargement is called
	 */
	int _enlargeCount = 0;

	/**
	 * How long the enlargement is called
	 */
	long _enlargeTime = 0;

	static final int DD_P1 = 12582917;
	static final int DD_P2 = 4256249;
	static final int DD_P3 = 741457;
	static final int DD_P4 = 1618033999;

	/**
	 * Method entering in charge of the hash-table enlargement.
	 * The new size is the next prime after twice the current size.
	 * <br>
	 * The hash-table can't be enlarged beyond <code>_hashtableMax</code>.
	 */
	protected void enlargeHashTable() {
		if (_hashtableEnlargeStop) return;

		long time = System.currentTimeMillis();
		// The new size is the next probable prime above 2 * size + 1, capped at _hashtableMax.
		// Reaching the cap stops all later enlargements.
		int hashtableSize = BigInteger.valueOf(_hashtableSize * 2 + 1).nextProbablePrime().intValue();
		if (hashtableSize >= _hashtableMax) {
			hashtableSize = _hashtableMax;
			_hashtableEnlargeStop = true;
		}

		if (_hashtableSize >= _hashtableMax) {
			return;
		}
		int[] hashtable = _hashtable;
		try {
			try {
				// On failure the old table is put back and enlargement is disabled for good.
				_hashtable = new int[hashtableSize];
			} catch (OutOfMemoryError mem) {
				BDDTableLog.getLogger().warning("OutOfMemory during enlarge hashtable (#" + hashtableSize + ")");
				// previous table is still alive
				_hashtable = hashtable;
				_hashtableEnlargeStop = true;
				return;
			}
			_hashtableSize = hashtableSize;
			// Nodes are relinked in place through their next field; no node is copied.
			for (int iNod = 0; iNod < hashtable.length; iNod++) {
				int curBdd = hashtable[iNod];
				while (curBdd != 0) {
					int hash = computeHash(getVar(curBdd), getF0(curBdd), getF1(curBdd));
					int hashNode = _hashtable[hash];
					int nextBdd = getNext(curBdd);
					setNext(curBdd, hashNode);
					_hashtable[hash] = curBdd;
					curBdd = nextBdd;
				}
			}
			_hashtableEnlargeLimit = (int) (_hashtableEnlargeRatio * _hashtable.length);
		} finally {
			_enlargeTime += (System.currentTimeMillis() - time);
			_enlargeCount++;
		}
	}

	private final int computeHash(int v, int f0, int f1) {
		// The weighted sum may overflow and wrap. Clearing the sign bit keeps the remainder in 0
		// to length - 1.
		return (((v * DD_P1) + (f0 * DD_P2) + (f1 * DD_P3)) & Integer.MAX_VALUE) % _hashtable.length;
	}

	/**
	 * Return the address of the requested bdd composed by var, and branches
	 * specified by f0 and f1.
	 * A new <code>int</code> represents the BDD, and
	 * all necessary informations are taken in account (variable, branchings, next node).
	 * f0 and f1 are normalized themselves (if f0 is negated, f0 and f1 are inverted).
	 * Hash is automatically done to retrieve the BDD address.
	 *
	 * @param v  variable at the root of the bdd to build
	 * @param f0 low-branching
	 * @param f1 high-branching
	 * @return the address of the bdd, negated if f0 was negated
	 */
	public int add(short v, int f0, int f1) {
		boolean negR = false;
		// Canonical form: the stored low branch is never complemented. If f0 is negated, both
		// branches are flipped and the returned handle is negated instead, so a function and its
		// complement share one node.
		if (isNegate(f0)) {
			f0 = negate(f0);
			f1 = negate(f1);
			negR = true;
		}

		int hash = computeHash(v, BDDTable.address(f0), address(f1));
		int hashNode = _hashtable[hash];
		int curr = hashNode;
		// Chains end at 0. A hit needs the variable and both branches, negation bits included, to
		// match.
		while (curr != 0) {
			BDDPage pge = _pages[(curr & BDD_MK_TAB) >>> BDD_PAGE_SHIFT];
			int idxNode = (curr & BDD_MK_NOD) * NOD_WIDTH;
			// first a quick test, then a semi quick test, then an in-depth test :
			// 		- Is the node already in the table ? (test on VAR)
			//		- Is the node a similar duplicate ? (F0)
			//		- Is the node really a duplicate ? (F1)
			if ((pge._nodes[idxNode + BDDTable.NOD_OFS_DATA] & BDDTable.NOD_MK_VAR) == v
					&& pge._nodes[idxNode + NOD_OFS_F0] == f0
					&& pge._nodes[idxNode + NOD_OFS_F1] == f1) {
				break;
			}
			curr = getNext(curr);
			stat_hashtable_hit++;
		}
		if (curr == 0) {
			// A new node starts at NOD_REF_INIT. The caller must ref it before an allocation can
			// trigger gc; otherwise gc reclaims it unless a marked node reaches it.
			curr = allocate(v, f0, f1);
			setNext(curr, _hashtable[hash]);
			_hashtable[hash] = curr;
			// The table grows once the stored node count passes the limit, e.g. 0.5 * 32749 =
			// 16374 nodes with the defaults.
			if (!_hashtableEnlargeStop && _nodes_stored > _hashtableEnlargeLimit) {
				enlargeHashTable();
			}
		}
		if (negR) {
			return negate(curr);
		}
		return curr;
	}

	/**
	 * Add a new page in the <code>BDDTable</code>, and increasing of
	 * <code>BDD_PAGE_SIZE</code> free nodes.
	 * After growing the internal array (if necessary by adding <code>BDD_PAGES_DEFAULT</code>)
	 * the engine try to add a new page.
	 *
	 * @return <code>true</code> if the operation succeded, <code>false</code> otherwise.
	 */
	protected boolean addPage() {
		if (_pages_nbr >= _pages.length) {
			try {
				BDDPage[] new_pages = new BDDPage[_pages.length + BDD_PAGES_DEFAULT];
				System.arraycopy(_pages, 0, new_pages, 0, _pages.length);
				_pages = new_pages;
			} catch (OutOfMemoryError exc) {
				BDDTableLog.getLogger().warning("OutOfMemory during grow pages");
				return false;
			}
		}
		try {
			BDDPage page = new BDDPage();
			_pages[_pages_nbr++] = page;
			_nodes_max += BDD_PAGE_SIZE;
			return true;
		} catch (OutOfMemoryError exc) {
			BDDTableLog.getLogger().warning("OutOfMemory during add page #" + _pages_nbr);
			return false;
		}
	}

	/**
	 * Give the position of the next free index in the table.
	 * If no more free nodes are existing in the table, a garbage collector is called when
	 * enough nodes are dead, otherwise a new page is insered if possible and if not a forced
	 * garbage collector is called. If nothing works then a {@code java.lang.OutOfMemoryError}
	 * is thrown with a message saying that memory issue is happening.
	 *
	 * @return The next free index available
	 * @param v  variable of the node
	 * @param f0 low-branching of the node
	 * @param f1 high-branching of the node
	 */
	private final int allocate(short v, int f0, int f1) {
		int curr = -1;
		boolean forceGC = false;
		do {
			if (_nodes_free > 0) {
				curr = _nodes_first;
				_nodes_first = getNext(_nodes_first);
				_nodes_free--;
				break;
			} else {
				// gc when more than 15% of the nodes are dead
				if (forceGC || ((double) _nodes_dead / _nodes_max) > 0.15D) {
					// Example: with one page (65536 nodes) gc runs once more than 9830 nodes are
					// dead. nbrStore is read before gc, so the forced check uses the count from
					// before collection.
					int nbrStore = _nodes_stored;
					int nbrFree = gc();
					BDDTableLog.getLogger().info("Garbage collector call : " + nbrFree);
					if (forceGC) {
						// This check also keeps the next division from dividing by zero.
						if (_nodes_free == 0) break; // node table too small for any work
						// Example: 1,000,000 stored and 50 free gives 20000 > 10000, so the loop
						// ends with curr at -1 and the error is thrown.
						if ((nbrStore / _nodes_free) > _gcForceLimit) break;
						// gc has made enough space
						continue; // now allocate node
					}
				}
				// Bump allocation takes nodes never yet handed out in the allocated pages; curr is
				// the global handle.
				if (_pages_cur_node < _nodes_max) {
					curr = _pages_cur_node++;
					break; // got one
				}
				if (_pages_nbr < _pages_max && addPage()) {
					curr = _pages_cur_node++;
					break;
				}
				// worst case, gc to make space
				forceGC = true;
			}
		} while (true);
		if (curr == -1) {
			// With that system property set, memory figures are logged and the thread pauses 5
			// seconds before the error is thrown.
			if (Boolean.getBoolean(Resources.PROP_BDD_OUTOFMEORY_PAUSE)) {
				BDDTableLog.getLogger().info("OutOfMemory [" + "Total Memory = " + Runtime.getRuntime().totalMemory() + ", " + "Free Memory = " + Runtime.getRuntime().freeMemory() + "]");

				try {
					// Allow 5 seconds for reading this message
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
			throw new OutOfMemoryError(
					"OutOfMemory while allocating node [Nbr of pages = " + _pages_nbr + ", Max of pages = " + _pages_max + "] please refer to the user/installation manual to increase usable memory (in AlbiziaBDDManager.config");
		} else {
			assign(curr, v, f0, f1, NOD_REF_INIT);
		}
		_nodes_stored++;
		return curr;
	}

	/**
	 * Capacity of the node table
	 */
	private final int getNodeNumber() {
		return _nodes_max;
	}

	/*****************************************
	 * Convenient depth set (iterative version)
	 *****************************************/

	/**
	 * Sets the flag on all sub-BDDs in the graph rooted at <code>bdd</code>
	 * The method implemented here is based on a iterative stack. It uses
	 * the <code>stackSetDepth</code> to compute the flag.
	 * When the stack is full, the recursive version is called for the
	 * remaining sub-graph.
	 *
	 * @param bdd address of the root of the graph to flag
	 */
	public final void setFlagDepth(int bdd) {
		if (bdd == 0) {
			return;
		}
		// A node is flagged when pushed, so it is pushed at most once, and tmp > 0 skips _zero.
		// When the stack is full the child is flagged recursively, which uses Java stack in
		// proportion to graph depth.
		int tos = 0;
		stackSetDepth[tos++] = bdd;
		setFlag(bdd);
		while (tos > 0) {
			int next = stackSetDepth[--tos];
			int tmp = BDDTable.address(getF0(next));
			if (tmp > 0 && !isFlag(tmp)) {
				if (tos >= stackSetDepth.length) {
					// recursive mode
					setFlagDepth_rec(tmp);
				} else {
					// iterative mode
					setFlag(tmp);
					stackSetDepth[tos++] = tmp;
				}
			}
			tmp = BDDTable.address(getF1(next));
			if (tmp > 0 && !isFlag(tmp)) {
				if (tos >= stackSetDepth.length) {
					// recursive mode
					setFlagDepth_rec(tmp);
				} else {
					// iterative mode
					setFlag(tmp);
					stackSetDepth[tos++] = tmp;
				}
			}
		}
	}

	/**
	 * Sets the flag on all sub-BDDs in the graph rooted at <code>bdd</code>
	 * Note that even though this method is recursive, the tree will very
	 * rarely be balanced so you won't use all of the stack - this is necessary
	 * because directly computing <code>setFlag()</code> on deep graphs will kill
	 * the (Java) stack.<br>
	 * <p/>
	 * TODO: implement an iterative version of this.
	 *
	 * @param bdd address of the root of the graph to flag
	 */
	private final void setFlagDepth_rec(int bdd) {
		if (bdd == 0) {
			return;
		}
		if (isFlag(bdd)) {
			return;// already flagged
		}
		setFlag(bdd);
		setFlagDepth_rec(BDDTable.address(getF0(bdd)));
		setFlagDepth_rec(BDDTable.address(getF1(bdd)));
	}

	public final void unsetFlagDepth(int bdd) {
		if (bdd == 0) {
			return;
		}

		// Only flagged nodes are descended into, so this undoes exactly one earlier flagging walk.
		if (!isFlag(bdd)) {
			return;// not flagged
		}
		unsetFlag(bdd);

		unsetFlagDepth(BDDTable.address(getF0(bdd)));
		unsetFlagDepth(BDDTable.address(getF1(bdd)));
	}

	public int nodeCount(int bdd) {
		bdd = address(bdd);
		int result = countNode_rec(bdd);
		// The flags left by the count must be cleared. Otherwise gc would keep these nodes, and
		// later walks would stop at them.
		unsetFlagDepth(bdd);
		return result;
	}

	private final int countNode_rec(int bdd) {
		if (bdd == _zero) {
			return 0;
		}
		if (bdd == _one) {
			return 0;
		}
		if (isFlag(bdd)) {
			return 0;
		}
		setFlag(bdd);

		return 1 + countNode_rec(BDDTable.address(getF0(bdd))) + countNode_rec(BDDTable.address(getF1(bdd)));
	}

	/**
	 * Return a rough estimate of the memory used by this BDD table.
	 * This is useful to decide what size the table must be at load
	 * time.
	 *
	 * @return the memory usage in the table.
	 */
	public long getMemoryUsage() {
		long ret = 0;
		for (int i = _pages_nbr - 1; i >= 0; i--) {
			ret += _pages[i].getMemoryUsage();
		}
		if (work_stack != null) {
			ret += work_stack.length * 4;
		}
		if (stackSetDepth != null) {
			ret += stackSetDepth.length * 4;
		}
		return ret;
	}


	/**
	 * Count the number of "firm" BDD root nodes in table, i.e. nodes that
	 * are externally referenced (contained in an BDD wrapper) or have many
	 * internal references.
	 * <p/>
	 * This is "greater" than zero, not saturated and a valid node.
	 *
	 * @return number of root nodes.
	 */
	public int countRootNodes() {
		int c = 0;
		// The loop index doubles as a handle, since handles are dense global indices.
		for (int i = 0; i < _pages_cur_node; i++) {
			if (isValid(i) && getRef(i) > 0 && getRef(i) != NOD_REF_MAXCOUNT) {
				c++;
			}
		}
		return c;
	}


	/**************************************
	 * DEBUG Methods
	 **************************************/
	protected void displayBDD(int bdd) {
		int data = getData(bdd);
		// Columns: handle, raw data word, low and high branch with ~ for negation, then the next
		// link.
		System.out.printf("%08x\t%08x\t%s%08x\t%s%08x\t%08x\n", bdd, data, isNegate(getF0(bdd)) ? "~" : " ", address(getF0(bdd)), isNegate(getF1(bdd)) ? "~" : " ", address(getF1(bdd)), getNext(bdd));
	}

	public String toAddress(int bdd) {
		return (isNegate(bdd) ? "~" : " ") + address(bdd);
	}

	public void displayAddress(String header, int bdd) {
		System.out.printf("%s\t%s%08x\n", header, isNegate(bdd) ? "~" : " ", address(bdd));
	}

	public void displayValidBDDs() {
		System.out.println("Node-table:");
		for (int i = 0; i < getNodeNumber(); i++) {
			if (isValid(i)) {
				displayBDD(i);
			}
		}
	}

	public void displayAllBDDs(int maxNbr) {
		System.out.println("Node-table (complete):");
		maxNbr = Math.min(maxNbr, getNodeNumber());
		for (int i = 0; i < maxNbr; i++) {
			displayBDD(i);
		}
	}

	public void displayHashtable() {
		System.out.println("Hash-table:");
		for (int iNod = 0; iNod < _hashtable.length; iNod++) {
			int curBdd = _hashtable[iNod];
			if (curBdd != 0) {
				System.out.printf("%08d\t", iNod);
				displayBDD(curBdd);
			}
		}
	}

	public void displayFreenode() {
		System.out.println("Freenodes :");
		int curFree = _nodes_first;
		while (curFree != 0) {
			displayBDD(curFree);
			curFree = getNext(curFree);
		}
	}

	public void showStats() {
		System.out.println("HT size/limit/#enlarge/enlarge-time: " + _hashtable.length + "/" + _hashtableEnlargeLimit + "/" + _enlargeCount + "/" + _enlargeTime);
	}

	/*****************************************
	 * Consistency checks
	 *****************************************/

	boolean check() {
		int nbrError = 0;
		for (int i = 0; i < getNodeNumber(); i++) {
			if (isValid(i)) {
				if (getF0(i) != 0 && !isValid(getF0(i))) {
					System.err.println();
					displayBDD(i);
					displayBDD(getF0(i));
					displayBDD(getF1(i));
					if (nbrError++ > 10) {
						return false;
					}
				} else if (getF1(i) > 1 && !isValid(getF1(i))) {
					System.err.println();
					displayBDD(i);
					displayBDD(getF0(i));
					displayBDD(getF1(i));
					if (nbrError++ > 10) {
						return false;
					}
				}
			}
		}
		if (getNodeNumber() <= 100) {
			for (int i = 0; i < getNodeNumber(); i++) {
				if (isValid(i)) {
					for (int j = i + 1; j < getNodeNumber(); j++) {

						if (getVar(i) == getVar(j) && getF0(i) == getF0(j) && getF1(i) == getF1(j)) {
							System.out.println("Duplicate entries in NodeTable (" + i + " and " + j + "): ");
							displayBDD(i);
							displayBDD(j);
							if (nbrError++ > 10) {
								return false;
							}
						}
					}
				}
			}
		}
		return (nbrError == 0);
	}

	int testCountFreeNodes() {
		int ret = 0;
		int root = _nodes_first;
		while (root != 0) {
			ret++;
			root = getNext(root);
		}
		return ret;
	}

	boolean testIsFlag(int bdd) {
		return isFlag(bdd);
	}

	void testSetFlag(int bdd) {
		setFlag(bdd);
	}

	void testUnsetFlag(int bdd) {
		unsetFlag(bdd);
	}

	void testSetNext(int bdd, int v) {
		setNext(bdd, v);
	}

	int testGetNext(int bdd) {
		return getNext(bdd);
	}

	/*****************************************
	 * Used for test
	 *****************************************/
	public static void main(String[] args) {
		BDDTable table = new BDDTable(true);

		System.out.println("zero = " + table._zero);
		System.out.println("one  = " + table._one);

		int bddA = table.add((short) 1, 1, 0);
		// Saturated nodes survive every gc without ref.
		table.saturate(bddA);
		int bddB = table.add((short) 2, 1, 0);
		table.saturate(bddB);
		int bddAnd = -1;

		int bddOr1 = table.add(table.getVar(bddA), table._zero, bddB);
		table.ref(bddOr1);

		int bddOr1Bis = table.add(table.getVar(bddA), table._zero, bddB);
		table.ref(bddOr1Bis);
		System.out.println(bddOr1 == bddOr1Bis);

		int bddOr2 = table.add(table.getVar(bddB), table._one, bddB);
		table.ref(bddOr2);

		bddAnd = table.add(table.getVar(bddOr1), bddOr1, bddOr2);
		table.ref(bddAnd);

		table.deref(bddOr1);
		table.deref(bddOr2);

		table.ref(table.add(table.getVar(bddA), bddB, table._one));
		table.displayValidBDDs();

		// bddAnd is still referenced, so it and the nodes it reaches survive. After the deref
		// below they are freed.
		table.gc();
		table.displayValidBDDs();

		table.deref(bddAnd);
		table.gc();
		table.displayValidBDDs();
	}
}
