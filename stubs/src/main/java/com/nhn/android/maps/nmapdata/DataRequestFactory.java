// Stand-in for the Naver map SDK's DataRequestFactory (com.nhn.android.maps.nmapdata, not served):
// DataManager's IDataProcess. On the data thread it answers the requests that need no network
// (clearing the tile cache, tiles asked for offline) and hands every other request to the network.
package com.nhn.android.maps.nmapdata;

import com.nhn.android.data.DataManager;
import com.nhn.android.data.IDataProcess;

public class DataRequestFactory implements IDataProcess {
    private static final DataRequestFactory instance = new DataRequestFactory();

    public static DataRequestFactory getInstance() {
        return instance;
    }

    @Override
    public boolean processData(Object object, DataManager dataManager) {
        if (object instanceof TileRequestDispatcher.LocalRequest) {
            ((TileRequestDispatcher.LocalRequest) object).process(dataManager);
            return true;
        }
        return false;
    }
}
