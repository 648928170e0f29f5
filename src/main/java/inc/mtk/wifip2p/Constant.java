/*
 * Fixed sizes of a UUID: 16 bytes in binary form, 36 characters as text.
 */
package inc.mtk.wifip2p;

class Constant {
	/* according to 4122 */
	public static final int UUID_LEN = 16;
	
	public static final int UUID_STR_LEN = 36;
}
