package inc.mtk.wifip2p;

/**
 * WAIT4PM and WAIT4RM wait for ProbeMatch and ResolveMatch replies, as named in TxPort.
 */
enum State {
	IDLE,			/* default state */
	WAIT4PM,		/* wait for PM */
	WAIT4RM			/* wait for RM */
}
