package com.ixvavel.FMDemod;

import java.util.ArrayList;
import java.util.List;

public class Resample {
	private int N;
	private double h[];
	private double x[];
	private int count;
	private int P = 300;
	private int Q = 44100;
	private int p;
	public int q;
	private int Lh;
	private int k;

	public Resample(double[] h, int P, int Q) {
		this.h = h;
		N = h.length;
		x = new double[N];
		count = 0;
		this.P = P;
		this.Q = Q;
		p = this.P / gcd(this.P, this.Q);
		// With P=300 and Q=44100 the gcd is 300, so p=1 and q=147: one output per 147 input
		// samples.
		q = this.Q / gcd(this.P, this.Q);
		Lh = N;
		k = 0;
	}

	private int gcd(int a, int b) {
		int t = b;
		while (b > 0) {
			t = b;
			b = a % t;
			a = t;
		}
		return a;
	}

	public void MoveX(double newsample) {
		double[] tmp = new double[N];
		// Until the buffer is full, samples enter at x[N-1] and older ones slide one slot left.
		if (count == 0) {
			x[N - 1] = newsample;
			count++;
		} else if (count < h.length) {
			System.arraycopy(x, N - count, tmp, N - count - 1, count);
			tmp[N - 1] = newsample;
			x = tmp;
			count = count + 1;
		} else if (count == N) {
			// shift the buffer left by q samples, then start refilling its tail; a filter shorter
			// than q keeps only the last N of the q new samples
			if (N >= q) {
				System.arraycopy(x, q, tmp, 0, N - q);
				tmp[N - q] = newsample;
			}
			x = tmp;
			count = count + 1;
		} else {
			if (count >= q)
				x[count - q] = newsample;
			count = count + 1;
			// Once q new samples fill the tail, count drops back to N, so the next sample shifts
			// the buffer again.
			if (count == N + q) {
				count = count - q;
			}
		}
	}

	public double ConvFilter() {
		double y = 0;
		for (int i = 0; i < N; i++) {
			// h is applied reversed because x[N-1] holds the newest sample.
			y += x[i] * h[N - 1 - i];
		}
		return y;
	}

	public double[] proceed(double[] input) {
		if (input == null) {
			return null;
		}
		List<Double> yList = new ArrayList<Double>();
		for (int i = 0; i < input.length; i++) {
			MoveX(input[i]);
			// count carries over between calls, so how many outputs a call yields depends on
			// earlier input; count is N again each time q new samples have filled the tail.
			if (count % q == N % q) {
				yList.add(ConvFilter());
			}
		}
		double y[] = new double[yList.size()];
		for (int j = 0; j < y.length; j++) {
			y[j] = yList.get(j);
		}
		return y;
	}
}
