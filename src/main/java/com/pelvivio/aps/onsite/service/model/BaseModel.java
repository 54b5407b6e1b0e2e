package com.pelvivio.aps.onsite.service.model;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.model.CheckInModel.CheckInModel;

/**
 * Base class for models. Sibling models are looked up from the application's model manager on
 * every call rather than held.
 */
public class BaseModel
{
    private LocalDataStorageInterface localDataStorageInterface;

    public CheckInModel getCheckInModel()
    {
        return OnSiteApplication.getInstance().getModelManager().getCheckInModel();
    }

    public ConfigModel getConfigModel()
    {
        return OnSiteApplication.getInstance().getModelManager().getConfigModel();
    }

    public EventModel getEventModel()
    {
        return OnSiteApplication.getInstance().getModelManager().getEventModel();
    }

    /**
     * Clears what a model keeps for the selected event. Models with such data override it.
     */
    public void resetEventRelatedCache()
    {
    }

    /**
     * Returns the storage set on this model, or the service's local data storage if none is set.
     *
     * @return service that provides access to local data storage
     */
    public LocalDataStorageInterface getLocalDataManager()
    {
        if (localDataStorageInterface == null)
        {
            return OnSiteApplication.getInstance().getService().getLocalDataStorage();
        }
        else
        {
            return localDataStorageInterface;
        }
    }

    /**
     * Overrides the storage returned by getLocalDataManager(). Passing null falls back to the
     * service's storage.
     */
    public void setLocalDataStorageInterface (LocalDataStorageInterface localDataStorageProvider)
    {
        this.localDataStorageInterface = localDataStorageProvider;
    }
}
