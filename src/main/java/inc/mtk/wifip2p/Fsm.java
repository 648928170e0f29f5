/*
 * Runs a table-driven state machine on a worker thread. The constructor groups the event-state
 * rows by state and creates the thread, and initFsm opens input and starts it. fsmInput queues an
 * event and releases a semaphore permit. The loop wakes, drains the queue oldest first and hands
 * each event to doEvent, which runs the matching row's action and moves currState. deinitFsm
 * raises stopflag and keeps waking the loop until the thread ends.
 */
package inc.mtk.wifip2p;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

class Fsm {	
	private Runnable FsmLoop = new Runnable() {
		@Override
		public void run() {
			FsmEvent			event;
		
			while (true) {
				Log.i(Wsdsrv.TAG, "loop wait fsm event");		
				
				try {
					// The semaphore starts with one permit, so the first pass wakes at once to an
					// empty queue. One pass drains every queued event, so extra permits only cause
					// empty passes.
					sempEven.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Tested before draining, so events still queued when the stop is seen are not
				// run.
				if (stopflag) {
					Log.i(Wsdsrv.TAG, "fsm loop stop");
					return;
				}
				
				while (!inputEvents.isEmpty()) {
					// fsmInput adds under this Fsm's lock from other threads, so events are taken
					// under it too.
					synchronized (Fsm.this) {
						event = inputEvents.removeFirst();
					}
					doEvent(event);
				}
			}
		}
	};

	
	private LinkedList<FsmState>		stTable;
	
	private Thread						loopThread = null;
	
	/* static event-state table and event-action table */
	private FsmEventState[]				EvtStTable = null;
	
	private WsdStateID					currState = WsdStateID.ST_UNINIT;
	
	public interface Action {
		void func(FsmEvent event);
	}
	
	private Semaphore					sempEven = new Semaphore(1);
	private boolean						stopflag = true;
	
	private LinkedList<FsmEvent>	inputEvents = new LinkedList<FsmEvent>();
	
    public Fsm(FsmEventState[] table) {
    	EvtStTable = table;
    	stTable = new LinkedList<FsmState>();
    	
    	for (WsdStateID st : WsdStateID.values()) {
    		FsmState	fst = new FsmState(st);
    		
    		for (FsmEventState evtst : EvtStTable) {
    			if (evtst.state == st) {
    				Log.i(Wsdsrv.TAG, String.format("add event-state for %s",
    												st.toString()));
    				Log.i(Wsdsrv.TAG, String.format("ev=%s, action=%s",
    												evtst.event.toString(), evtst.action.toString()));
    				fst.addEventState(evtst);
    			}
    		}
    		
    		stTable.add(fst);
    	}
    	
    	loopThread = new Thread(FsmLoop);
    }
    
    /**
     * A Thread can be started only once, so a second call throws IllegalThreadStateException.
     */
    public void initFsm() {
    	currState = WsdStateID.ST_UNINIT;
    	stopflag = false;
    	
    	loopThread.start();
    	
    	Log.i(Wsdsrv.TAG, "initFsm over");
    }
    
    public void deinitFsm() throws InterruptedException {
    	currState = WsdStateID.ST_UNINIT;
    	
    	// Each pass sleeps 50 ms, sets stopflag and releases a permit, so a loop blocked in
    	// acquire wakes and sees the flag. Passes repeat until the thread has ended.
    	while (loopThread.getState() != Thread.State.TERMINATED) {
    		Thread.sleep(50);
    		stopflag = true;
    		sempEven.release();
    	}
    	
    	Log.i(Wsdsrv.TAG, "deinitFsm over");
    }
    
    /**
     * Drops the event and returns false while stopped, which includes the time before initFsm,
     * since stopflag starts true.
     */
    public synchronized boolean fsmInput(FsmEvent event) {
    	if (stopflag) {
    		Log.i(Wsdsrv.TAG, "input a event, but fsm stop already");
    		return false;
    	} else {
	    	inputEvents.add(event);
			sempEven.release();
		
			return true;
    	}
    }
    
    private void doEvent(FsmEvent event) {
    	Log.i(Wsdsrv.TAG, "Fsm.doEvent try to match " + event.getEventId().toString() + 
    					  " at " + currState.toString());
    	
    	// Takes the first row in table order whose state and event both match. The action runs on
    	// the loop thread before currState changes. An event with no row is dropped and the state
    	// stays as it was.
    	for (FsmEventState EvtSt : EvtStTable) {
    		if (EvtSt.state == currState && EvtSt.event == event.getEventId()) {
    			Log.i(Wsdsrv.TAG, "Fsm.doEvent match " + EvtSt.event.toString() +
    							  " at " + currState.toString());
    			
    			if (EvtSt.action != null)
    				EvtSt.action.func(event);
    			
    			else
    				Log.i(Wsdsrv.TAG, "no jump func!");
    			
    			currState = EvtSt.nextState;
    			Log.i(Wsdsrv.TAG, "state changes to " + currState.toString());
    			
    			break;
    		}
    	}
    }
    
    public void setCurrState(WsdStateID currState) {
		this.currState = currState;
	}
    
    public WsdStateID getCurrState() {
		return currState;
	}
}
