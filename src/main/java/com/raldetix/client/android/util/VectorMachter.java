/*
 * Detects when three-axis readings stay steady. Each axis keeps a sliding window of its latest 13
 * values, and push returns true only when the spread on every axis is below 0.08. Until an axis
 * holds 13 values its spread reads as Integer.MAX_VALUE, so push returns false.
 */
package com.raldetix.client.android.util;

import java.util.LinkedList;

public class VectorMachter {

	private static final float MATCHER_STANDER = 0.08f;
	private VectorLinkedList mVectorsX = new VectorLinkedList();
	private VectorLinkedList mVectorsY = new VectorLinkedList();
	private VectorLinkedList mVectorsZ = new VectorLinkedList();
	private boolean mIsStop = false;


	public boolean push(float vectorX, float vectorY, float vectorZ) {
		if (mIsStop == false) {
			float avarageX = mVectorsX.push(vectorX);
			float avarageY = mVectorsY.push(vectorY);
			float avarageZ = mVectorsZ.push(vectorZ);
			if (avarageX< MATCHER_STANDER && avarageY <MATCHER_STANDER && avarageZ <MATCHER_STANDER) { 
				return true;
			} else {
				return false;
			}
		}
		return false;
	}


	public void start() {
		mIsStop = false;
	}

	private class VectorLinkedList extends LinkedList<Float> {

		private static final int TOTAL_VECTOR = 12;

		public VectorLinkedList() {
			super();
		}

		/**
		 * Once the list holds 13 values, each push drops the oldest value before adding the new
		 * one, keeping the window at 13.
		 */
		public float push(float f) {
			if (size() > TOTAL_VECTOR) {
				removeFirst();
			}
			add(f);
			// until the window is full, report a deviation too large to match
			return (size() > TOTAL_VECTOR) ? getStandardDevition():Integer.MAX_VALUE;
		}

		public float getAverage() {
			float sum = 0;
			for (float f : this) {
				sum += f;
			}
			return sum / size();
		}
		/**
		 * Sums the absolute deviations from the mean and divides by size minus one; for example,
		 * 1, 2, 3 gives (1+0+1)/2 = 1.
		 */
		public float getStandardDevition() {
			float sum = 0;
			for (float f : this) {
				sum += Math.sqrt(((double) f - getAverage())*(f - getAverage()));
			}
			return sum / (size() - 1);
		}
	}



}
