/*
 * Pairs an event id with an untyped parameter. The Fsm matches rows on the id alone and passes the
 * whole object to the action.
 */
package inc.mtk.wifip2p;

class FsmEvent {
    private Enum<WsdEventID>		eventId;
    private Object	para;
    
    public FsmEvent(WsdEventID eventid, Object para) {
    	setEventId(eventid);
    	setPara(para);
    }
    
	public void setPara(Object para) {
		this.para = para;
	}
	
	public Object getPara() {
		return para;
	}
	
	public void setEventId(Enum<WsdEventID> eventId) {
		this.eventId = eventId;
	}
	
	public Enum<WsdEventID> getEventId() {
		return eventId;
	}
}
