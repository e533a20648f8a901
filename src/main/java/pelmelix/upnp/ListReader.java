package pelmelix.upnp;

import com.pv.nmcwrapper.NMCException;

/** Browse context over a list of media items. Enumerate through the list items with goToIndex() to access meta-data. */
public final class ListReader extends ServerContext {
	/**
	 * Construction runs the base constructor, which creates the native context through
	 * createContext() and may throw NMCException.
	 */
	public ListReader() throws NMCException {
		super();
	}
	
	// ============================
	// 	navigation overrides; each one verifies the resulting browse level.
	// ============================
    @Override
    public final void goToBookmark(String s, boolean flag) throws NMCException{
    	super.goToBookmark(s, flag);
    	checkLevel();
    }
    
    @Override
    public final void goToWellKnownBookmark(String bookmark, String contextId) throws NMCException{
    	super.goToWellKnownBookmark(bookmark, contextId);
    	checkLevel();
    }
    
    @Override
    public final void goToDirectory() throws NMCException {
    	super.goToDirectory();
    	checkLevel();
    }

    @Override
    public final void goToIndex(int i) throws NMCException {
    	super.goToIndex(i);
    	checkLevel();
    }
    
    @Override
    public final void goToParent() throws NMCException {
    	super.goToParent();
    	checkLevel();
    }
    
    /**
     * Fails with error code 7 when the stored browse level is zero or below, so a list reader
     * never settles on the device level or on an unset position.
     */
    private void checkLevel() throws NMCException {
    	int level = getBrowseLevel();
    	if (level <= 0) {
    		throw new NMCException("Browse level was <= 0. This is not allowed for a browse context.", 7);
    	}
    }
}
