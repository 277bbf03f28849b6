/*
 * Base for classes that share the global repository; initFields, run from the constructor, copies
 * its controller, dispatch client and primary socket into fields. These copies are snapshots:
 * later repository changes don't reach them, and GlobalRepository.createInstance must have run
 * first.
 */
package com.cyvazo.gumione;

import app.dispatch.socket.DispatchClient;
import app.dispatch.socket.SocketClient;
import com.cyvazo.tools.ProgressDialogHelper;

public class BaseRepositoryHolder {	
	protected GlobalRepository repository = null;
	protected PlaybackState controller = null;	
	protected DispatchClient dispatchClient = null; 
	protected SocketClient primarySocket = null;
	protected ProgressDialogHelper helper = null;
	
	public BaseRepositoryHolder(){
		this.initFields();
	}

	protected void initFields() {
		this.repository = GlobalRepository.getInstance();
		this.controller=this.repository.getController();		
		this.dispatchClient = this.repository.getDispatchClient();
		this.primarySocket = this.repository.getPrimarySocket();
		this.helper = new ProgressDialogHelper();	
	}
	
}
