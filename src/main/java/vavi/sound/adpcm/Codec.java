/*
 * Contract for codecs that map one sample value to a code and back.
 */
package vavi.sound.adpcm;

public interface Codec {
	int encode(int data);

	int decode(int data);
}
