/*
 * Registry entry pairing a client socket and obj id with its CustomWindow.
 */
package tv.quaritix.hitvos;

class HIT_Window { 
	public int cSckt;
	public int obj;
	public CustomWindow cWdow;

	public HIT_Window(int sckt, int obj, CustomWindow cwin) { 
		this.cSckt=sckt; 
		this.obj=obj;
		this.cWdow=cwin;
	} 
}
