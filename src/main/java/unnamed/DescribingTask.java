/*
 * Produces its description by treating its bit source as a MultiHolder and decoding into a new
 * StringBuilder, passing 5.
 */
package unnamed;

public final class DescribingTask extends TextProducer {
	@Override
	public final String describe() throws DecodeException, FormatMismatchException {
		StringBuilder sb = new StringBuilder();
		return ((MultiHolder) this.source).decodeInto(sb, 5);
	}

	public DescribingTask(BitSource bitSource) {
		super(bitSource);
	}
}
