package vavi.sound.adpcm.ccitt;

import vavi.sound.adpcm.Codec;

/**
 * Common part of the CCITT ADPCM coders (G.721 / G.723, the G.726 family): the adaptive
 * quantizer, the inverse quantizer and the adaptive predictor with its state. Subclasses supply
 * the code tables and one encode/decode step per sample.
 */
public abstract class G711 implements Codec {

	/** Powers of two used to find the exponent of a magnitude (1 .. 0x4000). */
	private static final int power2[] = { 1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000,
			0x2000, 0x4000 };

	/**
	 * Index of the first table entry greater than val, or size when there is none.
	 */
	private static int quan(int val, int[] table, int size) {
		// Linear search. With power2 and size 15 this gives the bit length of val, for example 5
		// gives 3 and 0 gives 0.
		int i;
		for (i = 0; i < size; i++) {
			if (val < table[i]) {
				break;
			}
		}
		return i;
	}

	/**
	 * Multiplies a predictor coefficient by a value in the 4-bit exponent, 6-bit mantissa format
	 * kept in the state (FMULT).
	 */
	private static int fmult(int an, int srn) {
		int anmag, anexp, anmant;
		int wanexp, wanmant;
		int retval;

		// A negative coefficient keeps only the low 13 bits of its magnitude.
		anmag = (an > 0) ? an : ((-an) & 0x1FFF);
		anexp = quan(anmag, power2, 15) - 6;
		// A zero magnitude gets mantissa 32, the same mantissa the floating format uses for zero.
		// For example, magnitude 100 gives anexp 1 and anmant 50.
		anmant = (anmag == 0) ? 32 : (anexp >= 0) ? anmag >> anexp : anmag << -anexp;
		// Bits 6..9 of srn hold its exponent. The 13 removes the scaling that both mantissas
		// carry.
		wanexp = anexp + ((srn >> 6) & 0xF) - 13;

		// Adding 0x30 rounds the product before it is shifted right by 4.
		wanmant = (anmant * (srn & 077) + 0x30) >> 4;
		retval = (wanexp >= 0) ? ((wanmant << wanexp) & 0x7FFF) : (wanmant >> -wanexp);

		// The product is negative when exactly one of an and srn is negative.
		return (((an ^ srn) < 0) ? -retval : retval);
	}

	/**
	 * Predictor and quantizer scale state of one coder, initialised as the recommendation's
	 * reset state.
	 */
	protected static class State {
		/** Locked (slow) quantizer scale factor. */
		int yl = 34816;
		/** Unlocked (fast) quantizer scale factor. */
		int yu = 544;
		/** Short term energy estimate. */
		int dms = 0;
		/** Long term energy estimate. */
		int dml = 0;
		/** Linear weighting coefficient of yl and yu. */
		int ap = 0;
		/** Pole predictor coefficients. */
		final int a[] = new int[2];
		/** Zero predictor coefficients. */
		final int b[] = new int[6];
		/** Signs of the previous two dqsez samples. */
		final int pk[] = new int[2];
		/** Previous six quantized differences, in floating format. */
		final int dq[] = { 32, 32, 32, 32, 32, 32 };
		/** Previous two reconstructed signals, in floating format. */
		final int sr[] = { 32, 32 };
		/** Tone detect flag. */
		int td = 0;

		/** Zero predictor output (FMULT and ACCUM over the six difference samples). */
		public int getZeroPredictor() {
			int sezi = fmult(b[0] >> 2, dq[0]);
			for (int i = 1; i < 6; i++) {
				sezi += fmult(b[i] >> 2, dq[i]);
			}
			return sezi;
		}

		/** Pole predictor output (FMULT and ACCUM over the two reconstructed samples). */
		public int getPolePredictor() {
			return fmult(a[1] >> 2, sr[1]) + fmult(a[0] >> 2, sr[0]);
		}

		/** Quantizer step size, mixed from the fast and slow scale factors (MIX). */
		public int getStepSize() {
			int y, dif, al;

			// When ap is 256 or more, only the fast factor is used.
			if (ap >= 256) {
				return yu;
			}
			// yl has 6 more fraction bits than yu, so the reset yl of 34816 gives 544, the same as
			// the reset yu.
			y = yl >> 6;
			dif = yu - y;
			al = ap >> 2;
			if (dif > 0) {
				y += (dif * al) >> 6;
			} else if (dif < 0) {
				// Adding 0x3F makes the shift of a negative product round toward zero rather than
				// down.
				y += (dif * al + 0x3F) >> 6;
			}
			return y;
		}

		/**
		 * Updates the state after one sample.
		 *
		 * @param codeSize bits per code
		 * @param y quantizer step size
		 * @param wi scale factor multiplier
		 * @param fi rate of change of the energy estimates
		 * @param dq quantized prediction difference
		 * @param sr reconstructed signal
		 * @param dqsez difference plus zero predictor output
		 */
		public void update(int codeSize, int y, int wi, int fi, int dq, int sr, int dqsez) {
			int cnt;
			int mag, exp;
			int a2p = 0;
			int a1ul;
			int pks1;
			int fa1;
			int tr;
			int ylint, thr2, dqthr;
			int ylfrac, thr1;
			int pk0;

			pk0 = (dqsez < 0) ? 1 : 0;
			// A negative dq from reconstruct carries its magnitude in the low 15 bits.
			mag = dq & 0x7FFF;

			// TRANS: transition detector
			ylint = yl >> 15;
			ylfrac = (yl >> 10) & 0x1F;
			thr1 = (32 + ylfrac) << ylint;
			thr2 = (ylint > 9) ? 31 << 10 : thr1;
			// dqthr is three quarters of thr2. The reset yl of 34816 gives ylint 1, ylfrac 2, thr1
			// 68 and dqthr 51.
			dqthr = (thr2 + (thr2 >> 1)) >> 1;
			// A transition needs the tone flag from the previous sample and a magnitude above
			// dqthr.
			if (td == 0) {
				tr = 0;
			} else if (mag <= dqthr) {
				tr = 0;
			} else {
				tr = 1;
			}

			// FUNCTW, FILTD, LIMB: quantizer scale factor adaptation
			yu = y + ((wi - y) >> 5);
			// yu is kept within 544..5120.
			if (yu < 544) {
				yu = 544;
			} else if (yu > 5120) {
				yu = 5120;
			}
			// FILTE
			yl += yu + ((-yl) >> 6);

			// On a transition a2p stays 0, so TONE below clears td as well.
			if (tr == 1) {
				// a tone transition resets the predictor
				a[0] = 0;
				a[1] = 0;
				for (cnt = 0; cnt < 6; cnt++) {
					b[cnt] = 0;
				}
			} else {
				// UPA2: second pole coefficient
				pks1 = pk0 ^ pk[0];

				a2p = a[1] - (a[1] >> 7);
				// With dqsez zero the coefficient only leaks by 1/128.
				if (dqsez != 0) {
					fa1 = (pks1 != 0) ? a[0] : -a[0];
					// The fa1 term adds at most 0xFF and takes away at most 0x100.
					if (fa1 < -8191) {
						a2p -= 0x100;
					} else if (fa1 > 8191) {
						a2p += 0xFF;
					} else {
						a2p += fa1 >> 5;
					}

					// Each limit is 12288 moved by the 0x80 step that follows, so a2p stays within
					// ±12288.
					if ((pk0 ^ pk[1]) != 0) {
						// LIMC
						if (a2p <= -12160) {
							a2p = -12288;
						} else if (a2p >= 12416) {
							a2p = 12288;
						} else {
							a2p -= 0x80;
						}
					} else if (a2p <= -12416) {
						a2p = -12288;
					} else if (a2p >= 12160) {
						a2p = 12288;
					} else {
						a2p += 0x80;
					}
				}
				a[1] = (short) a2p;

				// UPA1: first pole coefficient
				a[0] = (short) (a[0] - (a[0] >> 8));
				if (dqsez != 0) {
					if (pks1 == 0) {
						a[0] = (short) (a[0] + 192);
					} else {
						a[0] = (short) (a[0] - 192);
					}
				}

				// LIMD
				a1ul = 15360 - a2p;
				// a[0] is limited to ±(15360 - a2p); with a2p at 0 that is ±15360.
				if (a[0] < -a1ul) {
					a[0] = -a1ul;
				} else if (a[0] > a1ul) {
					a[0] = a1ul;
				}

				// UPB: zero coefficients
				for (cnt = 0; cnt < 6; cnt++) {
					// With 5-bit codes each zero coefficient leaks by 1/512 instead of 1/256.
					if (codeSize == 5) {
						b[cnt] = (short) (b[cnt] - (b[cnt] >> 9));
					} else {
						b[cnt] = (short) (b[cnt] - (b[cnt] >> 8));
					}
					if ((dq & 0x7FFF) != 0) {
						// History entries are negative shorts when negative, so the xor tests
						// whether the signs agree.
						if ((dq ^ this.dq[cnt]) >= 0) {
							b[cnt] = (short) (b[cnt] + 128);
						} else {
							b[cnt] = (short) (b[cnt] - 128);
						}
					}
				}
			}

			// The history has to shift before FLOAT A writes the new entry into slot 0.
			for (cnt = 5; cnt > 0; cnt--) {
				this.dq[cnt] = this.dq[cnt - 1];
			}
			// FLOAT A: dq to 4-bit exponent, 6-bit mantissa
			if (mag == 0) {
				// The value 0xFC20 as a short is 0x20 - 0x400, which is zero with the negative
				// offset.
				this.dq[0] = (dq >= 0) ? 0x20 : (short) 0xFC20;
			} else {
				exp = quan(mag, power2, 15);
				// For example, mag 5 gives exp 3 and mantissa 40, stored as 232. A negative value
				// stores 0x400 less.
				this.dq[0] = (short) ((dq >= 0) ? (exp << 6) + ((mag << 6) >> exp)
						: (exp << 6) + ((mag << 6) >> exp) - 0x400);
			}

			this.sr[1] = this.sr[0];
			// FLOAT B: sr to 4-bit exponent, 6-bit mantissa
			if (sr == 0) {
				this.sr[0] = 0x20;
			} else if (sr > 0) {
				exp = quan(sr, power2, 15);
				this.sr[0] = (short) ((exp << 6) + ((sr << 6) >> exp));
			} else if (sr > -32768) {
				mag = -sr;
				exp = quan(mag, power2, 15);
				this.sr[0] = (short) ((exp << 6) + ((mag << 6) >> exp) - 0x400);
			} else {
				this.sr[0] = (short) 0xFC20;
			}

			// DELAY A
			pk[1] = pk[0];
			// This delay runs after UPA1 and UPA2 because they need the previous pk values.
			pk[0] = pk0;

			// TONE
			if (tr == 1) {
				td = 0;
			} else if (a2p < -11776) {
				td = 1;
			} else {
				td = 0;
			}

			// FILTA, FILTB: energy estimates
			dms += (fi - dms) >> 5;
			// dml follows four times fi with a 1/128 step, which is slower than the 1/32 step of
			// dms.
			dml += (((fi << 2) - dml) >> 7);

			// SUBTC, FILTC: adaptation speed
			if (tr == 1) {
				// Setting ap to 256 makes the next getStepSize use yu alone.
				ap = 256;
			} else if (y < 1536) {
				ap += (0x200 - ap) >> 4;
			} else if (td == 1) {
				ap += (0x200 - ap) >> 4;
			} else if (Math.abs((dms << 2) - dml) >= (dml >> 3)) {
				ap += (0x200 - ap) >> 4;
			} else {
				ap += (-ap) >> 4;
			}
		}
	}

	/**
	 * The state belongs to one coder instance, so each stream needs its own coder.
	 */
	protected final State state = new State();

	/**
	 * Quantizes the prediction difference d with step size y (LOG, SUBTB, QUAN). The result is a
	 * code of (size << 1) + 2 levels; negative differences count down from (size << 1) + 1.
	 */
	protected int quantize(int d, int y, int[] table, int size) {
		int dqm;
		int exp;
		int mant;
		int dl;
		int dln;
		int i;

		// LOG: magnitude of d in the log domain
		dqm = Math.abs(d);
		// dl is log2 of the magnitude with 7 fraction bits. For example, d = 100 gives exp 6, mant
		// 72 and dl 840.
		exp = quan(dqm >> 1, power2, 15);
		mant = ((dqm << 7) >> exp) & 0x7F;
		dl = (exp << 7) + mant;

		// SUBTB: scale by the step size
		dln = dl - (y >> 2);

		// QUAN
		i = quan(dln, table, size);
		// Codes 1..size are positive and size+1..(size<<1)+1 are negative. Code 0 is never
		// returned, and a zero level maps to (size<<1)+1 whatever the sign.
		if (d < 0) {
			return ((size << 1) + 1 - i);
		} else if (i == 0) {
			return ((size << 1) + 1);
		} else {
			return i;
		}
	}

	/**
	 * Turns a log-domain magnitude back into a linear difference (ADDA, ANTILOG). A negative
	 * result carries its magnitude in the low 15 bits.
	 */
	protected int reconstruct(boolean sign, int dqln, int y) {
		int dql;
		int dex;
		int dqt;
		int dq;

		dql = dqln + (y >> 2);

		// Below the log range the result is a zero magnitude that keeps its sign.
		if (dql < 0) {
			return (sign ? -0x8000 : 0);
		}
		dex = (dql >> 7) & 15;
		dqt = 128 + (dql & 127);
		// The mantissa has an implicit 128. For example, dql 840 gives dex 6, dqt 200 and dq 100.
		dq = (dqt << 7) >> (14 - dex);
		// Subtracting 0x8000 leaves the magnitude in the low 15 bits, which is the form update()
		// reads with its 0x7FFF mask.
		return (sign ? (dq - 0x8000) : dq);
	}

	/** Bits per code. */
	public abstract int getEncodingBits();
}
