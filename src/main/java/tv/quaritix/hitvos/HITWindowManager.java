/*
 * Keeps a list of windows keyed by socket and obj pair, searched linearly. Duplicate pairs may be
 * added, and getWindow and destroyWindow act only on the first match.
 */
package tv.quaritix.hitvos;

import java.util.ArrayList;

public class HITWindowManager {
	public ArrayList<HIT_Window> mWin = new ArrayList<HIT_Window>();     

	public void addWindow(int sckt, int obj, CustomWindow win) {

		mWin.add(new HIT_Window(sckt,obj,win)) ;

	}

	public CustomWindow getWindow(int socket, int obj) {
		CustomWindow customWin = null;
		HIT_Window tmpWin;

		for (int i=0; i<mWin.size(); i++) {
			tmpWin = mWin.get(i);
			if(tmpWin.cSckt == socket && tmpWin.obj == obj) {
				customWin = tmpWin.cWdow;
				break;
			}
		}

		return customWin;
	}

	public void destroyWindow(int socket, int obj) {
		HIT_Window tmpWin;

		for (int i=0; i<mWin.size(); i++) {
			tmpWin = mWin.get(i);
			if(tmpWin.cSckt == socket && tmpWin.obj == obj) {
				tmpWin.cWdow = null;
				mWin.remove(i);
				break;

			}
		}
	}

	public void removeClientWindow(int socket) {
		HIT_Window tmpWin;

		// i advances only when nothing was removed, because remove shifts later entries down. For
		// sockets [1,1,2], removing socket 1 deletes index 0 twice and keeps socket 2.
		for (int i=0; i<mWin.size(); ) {
			tmpWin = mWin.get(i);
			if(tmpWin.cSckt == socket) {
				mWin.remove(i);
				continue;
			}
			i++;
		}

	}
}
