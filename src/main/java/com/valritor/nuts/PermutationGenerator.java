package com.valritor.nuts;

/**
 * Yields all n! orderings of 0..n-1 in lexicographic order, returning the same array each time, so
 * callers must copy to keep one.
 */
public class PermutationGenerator {

    private int[] a;
    private long numLeft;
    private long total;

//------------------------------------------------------
// Constructor. The number of permutations is n!,
// so n is limited to the range 1..8.
//------------------------------------------------------

	public PermutationGenerator(int n) {
		// n is limited to 1..8, so the total is at most 40320.
		if (n < 1) {
		throw new IllegalArgumentException("Min 1");
		}
		if (n > 8) {
		throw new IllegalArgumentException("Max 8");
		}
		a = new int[n];
		total = getFactorial(n);
		reset();
	}

//------
// Reset
//------

	public void reset() {
		for (int i = 0; i < a.length; i++) {
		a[i] = i;
		}
		numLeft = total;
	}

//------------------------------------------------
// Return number of permutations not yet generated
//------------------------------------------------

	public long getNumLeft() {
		return numLeft;
	}

//-----------------------------------------
// Return total number of permutations
//------------------------------------------

	public long getTotal() {
		return total;
	}

//-----------------------------
// Are there more permutations?
//-----------------------------

	public boolean hasMore() {
		return numLeft > 0;
	}

//------------------
// Compute factorial
//------------------

	private static long getFactorial(int n) {
		long fact = 1;
		for (int i = n; i > 1; i--) {
		fact = fact * i;
		}
		return fact;
	}
   
//--------------------------------------------------------
// Generate next permutation in lexicographic order
//--------------------------------------------------------

	public int[] getNext() {
		// The first call returns the sorted start without permuting.
		if (numLeft == total) {
			numLeft = numLeft - 1;
			return a;
		}

		int temp;

		// Find largest index j with a[j] < a[j+1]

		int j = a.length - 2;
		// Calling again after hasMore is false runs j below 0 and throws an array index exception.
		while (a[j] > a[j+1]) {
		j--;
		}

		// Find index k such that a[k] is smallest integer
		// greater than a[j] to the right of a[j]

		int k = a.length - 1;
		while (a[j] > a[k]) {
		k--;
		}

		// Interchange a[j] and a[k]

		temp  = a[k];
		a[k] = a[j];
		a[j] = temp;

		// Put tail end of permutation after jth position in increasing order

		int r = a.length - 1;
		int s = j + 1;
	   
		while (r > s) {
			temp = a[s];
			a[s] = a[r];
			a[r] = temp;
			r--;
			s++;
		}

		numLeft = numLeft - 1;
		return a;
	}
}
