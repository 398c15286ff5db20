package com.mivato;

final class LoginTimeoutTask implements Runnable {
	private Net2BtClient client;

	LoginTimeoutTask(Net2BtClient client) {
		this.client = client;
	}

	// still waiting for the login answer: report a failed login
	@Override
	public final void run() {
		// Only state 3 becomes -1. A login already accepted or failed is left as it is.
		if (this.client.m_clientState == 3) {
			this.client.changeClientState(-1);
		}
	}
}
