/*
 * Two-bit ADPCM coder using prediction state inherited from G711: encode maps a sample to a code
 * from 0 to 3, and decode maps a code back to a sample. Both compute the same prediction and pass
 * identical arguments to state.update, so a decoder fed the encoder's codes tracks its state.
 */
package vavi.sound.adpcm.ccitt;

public class G723_16 extends G711 {

	private static final int _dqlntab[] = { 116, 365, 365, 116 };

	private static final int _witab[] = { -704, 14048, 14048, -704 };

	private static final int _fitab[] = { 0, 0xE00, 0xE00, 0 };

	private static int qtab_723_16[] = { 261 };

	@Override
	public int encode(int sl) {
		int i;
		int se, sez, sezi, d, sr, y, dqsez, dq;

		sezi = state.getZeroPredictor();
		sez = sezi >> 1;
		// Addition binds tighter than the shift, so this is (pole + sezi) >> 1, matching se in
		// decode.
		se = state.getPolePredictor() + sezi >> 1;

		// Input is scaled down by 4 here, and decode shifts its result left by 2 to restore the
		// scale.
		d = (sl >> 2) - se;
		y = state.getStepSize();
		i = quantize(d, y, qtab_723_16, 1);
		// quantize() yields only three levels; the fourth code is derived from the sign of d
		if (i == 3) {
			// Bit 15 clear means d is non-negative as a 16-bit value.
			if ((0x8000 & d) == 0) {
				i = 0;
			}
		}

		dq = reconstruct((i & 2) != 0, _dqlntab[i], y);
		if (dq < 0)
			sr = se - (dq & 0x3FFF);
		else
			sr = se + dq;
		dqsez = sr + sez - se;
		state.update(2, y, _witab[i], _fitab[i], dq, sr, dqsez);
		return i;
	}

	@Override
	public int decode(int I) {
		int i, se, sl, sez, sezi, sei, sr, y, dqsez, dq;

		// Only the low two bits of the input code are used.
		i = I & 0x03;
		sezi = state.getZeroPredictor();
		sez = sezi >> 1;
		sei = sezi + state.getPolePredictor();
		se = sei >> 1;
		y = state.getStepSize();
		dq = reconstruct((i & 2) != 0, _dqlntab[i], y);
		if (dq < 0)
			sr = se - (dq & 0x3FFF);
		else
			sr = se + dq;
		dqsez = sr - se + sez;
		state.update(2, y, _witab[i], _fitab[i], dq, sr, dqsez);
		sl = sr << 2;
		return sl;
	}

	@Override
 	public int getEncodingBits() {
		return 2;
	}
}
