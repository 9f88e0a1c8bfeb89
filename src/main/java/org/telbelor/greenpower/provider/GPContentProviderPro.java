package org.telbelor.greenpower.provider;

/**
 * Green Power pro content provider.
 * 
 */
public class GPContentProviderPro extends GPContentProvider {

    /**
     * default constructor
     */
    public GPContentProviderPro() {
        super();
    }

}
