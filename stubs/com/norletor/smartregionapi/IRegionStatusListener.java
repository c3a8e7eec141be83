// Stand-in for the maker's library interface com.norletor.smartregionapi.IRegionStatusListener.
package com.norletor.smartregionapi;

public interface IRegionStatusListener {
    void onServiceReady();
}
