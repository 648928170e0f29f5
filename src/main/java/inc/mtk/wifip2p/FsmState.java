package inc.mtk.wifip2p;

import java.util.LinkedList;

/* state support functions for Fsm management class. 
 * 
 * holds the event-states registered for one state.
 */
class FsmState {
    private WsdStateID	currState;
    private LinkedList<FsmEventState>	seList;

    FsmState(WsdStateID state) {
    	currState = state;
    	seList = new LinkedList<FsmEventState>();
    }

    /**
     * Rows are kept in the order added, which is table order in Fsm.
     */
    public void addEventState(FsmEventState eventstate) {
    	seList.add(eventstate);
    }
}
