package vavi.sound.adpcm.ccitt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The codec's job: PCM samples to 2-bit G.723 codes and back. */
public class G723_16Test {

    @Test
    public void decodedSineWaveFollowsTheInput() {
        G723_16 encoder = new G723_16();
        G723_16 decoder = new G723_16();
        int n = 8000;
        double[] in = new double[n];
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            // A 440 Hz tone sampled at 8000 Hz, with a peak of 8000.
            in[i] = 8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0);
            int code = encoder.encode((int) in[i]);
            assertTrue(code >= 0 && code <= 3);
            out[i] = decoder.decode(code);
        }
        // correlation over the second half, once the predictors have adapted
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = n / 2; i < n; i++) {
            sxy += in[i] * out[i];
            sxx += in[i] * in[i];
            syy += out[i] * out[i];
        }
        // Normalised correlation ignores the decoder's gain. A value of 1 would mean the output is
        // an exact scaled copy of the input.
        assertTrue(sxy / Math.sqrt(sxx * syy) > 0.95);
    }
}
