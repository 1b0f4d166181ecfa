package com.draririo.albizia.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An implementation on bufferized method of "On the Fly Quantile estimation".
 */
public class QuantilizerOnTheFly implements AlbiQuantilizer{
	/**
	 * Holds up to _size values. Each stored value stands for _weight original inputs, and _level
	 * counts how many merges produced it. _idxCollapse is only a read cursor while the buffer is
	 * being merged.
	 */
	class QuantilizerBuffer{
		int _weight,_level,_size,_number;
		double[] _values;
		int _idxCollapse;
		
		QuantilizerBuffer(int size){
			_values=new double[size];
			_size=size;
			setEmpty();
		}
		
		void setEmpty(){
			_weight=1;
			_level=0;
			_number=0;
			_idxCollapse=0;
		}
	}
	int _b_number,_k_size;
	QuantilizerBuffer[] _buffers;
	QuantilizerBuffer _tmpBuffer;
	int _i_NotFull;
	double _minValue,_maxValue;
	
	/**
	 * Constructs a quantilizer with b, k defaults : number of buffers=5, buffers size=200.
	 */
	public QuantilizerOnTheFly(){
		this(5,200);
	}

	/**
	 * @param b the number of buffers
	 * @param k the buffer size
	 */
	public QuantilizerOnTheFly(int b,int k) {
		// At least two buffers are needed, because a collapse always merges two or more of them.
		if(b<2)b=2;
		if(k<5)k=5;
		_b_number=b;
		_k_size=k;
		_buffers=new QuantilizerBuffer[_b_number];
		for(int i=0;i<_b_number;i++){
			_buffers[i]=new QuantilizerBuffer(_k_size);
		}
		// The spare buffer receives each merge and is then swapped into the array, so a collapse
		// allocates no new buffers.
		_tmpBuffer=new QuantilizerBuffer(_k_size);
		_i_NotFull=0;
		// Infinite starting bounds let the first value replace both.
		_minValue=Double.POSITIVE_INFINITY;
		_maxValue=Double.NEGATIVE_INFINITY;
	}

	/** (non-Javadoc)
	 * @see AlbiQuantilizer#reset()
	 */
	@Override
	public void reset(){
		for(int i=0;i<_b_number;i++){
			_buffers[i].setEmpty();
		}
		_tmpBuffer.setEmpty();
		_i_NotFull=0;
		_minValue=Double.POSITIVE_INFINITY;
		_maxValue=Double.NEGATIVE_INFINITY;
	}
	
	/**
	 * Dump the content of each buffer
	 * @param header toplevel message title.
	 */
	private void trace(String header){
		System.out.println(header);
		for(int i=0;i<_b_number;i++){
			QuantilizerBuffer buffer=_buffers[i];
			System.out.print("Buffer["+i+"](w="+buffer._weight+",l="+buffer._level+",s="+buffer._number+")");
			for(int j=0;j<buffer._number;j++){
				System.out.print(buffer._values[j]+" ");
			}
			if(i==_i_NotFull){
				System.out.print("...");
			}
			System.out.println();
		}
	}
	
	/** (non-Javadoc)
	 * @see AlbiQuantilizer#addValue(double)
	 */
	@Override
	public void addValue(double value){
		//keep min/max stats
		if(value < _minValue)_minValue=value;
		if(value > _maxValue)_maxValue=value;
		//no buffer left: collapse to free some
		if(_i_NotFull<0){
 			// Every buffer is full, so they are merged before storing, starting from the level of
 			// the last buffer. This frees a buffer and sets _i_NotFull again.
 			collapse(_buffers[_b_number-1]._level);
		}
		//then find appropriate empty buffer
		QuantilizerBuffer buffer=_buffers[_i_NotFull];
		//insert value
		buffer._values[buffer._number]=value;
		//increment number of values
		buffer._number++;
		
		//is buffer full ?
		if(buffer._number>=buffer._size){
			//find new empty buffer
			_i_NotFull=-1;
			// This takes the first buffer that is not full. If all are full, -1 makes the next
			// addValue collapse first.
			for(int i=0;i<_b_number;i++){
				if(_buffers[i]._number!=_buffers[i]._size){
					_i_NotFull=i;
					break;
				}
			}
			//then sort this buffer
			Arrays.sort(buffer._values);
		}
	}

	/** Prepare the buffers for receiving new data at supplied level.
	 * @param level the level at which new data is inserted.
	 */
	private void collapse(int level){
 		ArrayList<QuantilizerBuffer> collapseBuffers=new ArrayList<>(_b_number+1);
 		// Buffers are gathered level by level until at least two are found. The merged result gets
 		// the level one above the last one scanned.
 		while(collapseBuffers.size()<2){
 			for(int i=0;i<_b_number;i++){
 				if(_buffers[i]._level==level){
 					collapseBuffers.add(_buffers[i]);
 				}
 			}
 			level++;
 		}
 		
 		collapse(collapseBuffers,_tmpBuffer,level);
 		
 		//select new not full buffer and reclaim empty buffers
 		int idxfind=0;
 		// Buffers below the new level were consumed by the merge. The first slot takes the merged
 		// result and its old buffer becomes the spare. The next one freed becomes the buffer being
 		// filled.
 		for(int i=0;i<_b_number;i++){
 			QuantilizerBuffer buffer=_buffers[i];
 			if(buffer._level<level){
 				//reclaim the first empty buffer and affect it to temp receiver buffer
 				if(idxfind==0){
 					_buffers[i]=_tmpBuffer;
 					_tmpBuffer=buffer;
 	 				idxfind++;
 				}else if(idxfind==1){
 	                //transform found empty buffer in currently filled buffer.
 	                _i_NotFull=i;
 				}
 				buffer.setEmpty();
 			}
 		}
	}
	
	/**
	 * Collapse some buffers. 
	 * @param buffers group of buffers to collapse into <code>result</code>
	 * @param result the buffer receiving collapsed data
	 * @param level the level given to <code>result</code>, -1 for the final quantiles computation
	 */
	private void collapse(ArrayList<QuantilizerBuffer> buffers,QuantilizerBuffer result,int level){
		result.setEmpty();
		// The result's weight is the sum of the merged weights, since each output value stands for
		// that many inputs.
		result._weight=0;
		result._level=level;
		//find all insertion attempts number to take in account in each value insertion count, and max
		double nbrOfVirtualValues=0;
		for(int i=0;i<buffers.size();i++){
			QuantilizerBuffer buffer=buffers.get(i);
			nbrOfVirtualValues+=(buffer._weight*buffer._number);
			result._weight+=buffer._weight;
			//idxCollapse is not used and is reused here for keeping track of processed data
			buffer._idxCollapse=0;
		}

		//deduce virtual size
		int virtualSize=result._size;
		// In the final pass, size-1 steps spread the outputs from the smallest value to the
		// largest. Example: 10 inputs of weight 1 and nbrQuantiles 4 give step 2.5 and pick points
		// 1, 3.5, 6, 8.5, 11. The last point runs past the data and keeps the maximum.
		if(level==-1)virtualSize--;	//because of division by (2*size)

		double stepBetween2Values=nbrOfVirtualValues/virtualSize;
		// Otherwise the first pick sits half a step in, so each kept value is the centre of its
		// stretch. Two full weight-1 buffers of 200 give step 2, so every second value is kept.
		double limitIndex=stepBetween2Values/2;
		double currentIndex=0;
		if(level==-1)limitIndex=1;
		// A slot that consumes no value, because the last one consumed covers it or the data has
		// ended, keeps the last value consumed.
		double currentValue=Double.NaN;
		while(result._number<result._size){
			//collapse one value
			// A k-way merge that always takes the smallest head. It relies on each input being
			// sorted.
			while(currentIndex<limitIndex){
				double minValue=Double.MAX_VALUE;
				QuantilizerBuffer minBuffer=null;
				for(int i=0;i<buffers.size();i++){
					QuantilizerBuffer buffer=buffers.get(i);
					if(buffer._idxCollapse<buffer._number){
						if(buffer._values[buffer._idxCollapse]<minValue){
							minValue=buffer._values[buffer._idxCollapse];
							minBuffer=buffer;
						}
					}
				}
				if(minBuffer!=null){
					minBuffer._idxCollapse++;
					currentValue=minValue;
					// Each value consumed advances the position by its weight, the number of
					// inputs it represents.
					currentIndex+=minBuffer._weight;
				}else{
					//breaking because no buffer forwarded
					break;
				}
			}
			//result collapse val
			result._values[result._number]=currentValue;
			result._number++;
			limitIndex+=stepBetween2Values;
		}
	}
	
	/** (non-Javadoc)
	 * @see AlbiQuantilizer#computeQuantiles(int)
	 */
	@Override
	public double[] computeQuantiles(int nbrQuantiles) {
		//merge all remaining data
		ArrayList<QuantilizerBuffer> buffers=new ArrayList<>(_b_number+1); 
		for(int i=0;i<_b_number;i++){
		    QuantilizerBuffer buffer=_buffers[i];
		    if(buffer._number!=0){
		    	if(buffer._number!=buffer._size)
		    		Arrays.sort(buffer._values,0,buffer._number);
	   			buffers.add(buffer);
		    }
		}
		// nbrQuantiles+1 slots hold the cut points, including the minimum and the maximum.
		QuantilizerBuffer result=new QuantilizerBuffer(nbrQuantiles+1);
		collapse(buffers,result,-1);
		return result._values;
	}

}
