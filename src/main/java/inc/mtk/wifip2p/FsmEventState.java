/*
 * One row of the state table: in state, on event, run action, then move to nextState. A null
 * action given to the constructor keeps the default, which only logs the state and event names.
 */
package inc.mtk.wifip2p;

import android.util.Log;

class FsmEventState {
	public WsdEventID event;
	public WsdStateID state;

	public WsdStateID nextState;
	
	public Fsm.Action	action = new Fsm.Action() {
		@Override
		public void func(FsmEvent event) {
			Log.i(Wsdsrv.TAG, String.format("default action: curState=%s, event=%s",
			      					 state.name(), event.getEventId().name()));
		}
	};

	FsmEventState(WsdStateID state, WsdEventID event, Fsm.Action action, WsdStateID nextState) {
		if (action != null)
			this.action = action;
		
		this.event = event;
		this.state = state;
		
		this.nextState = nextState;
	}
}
