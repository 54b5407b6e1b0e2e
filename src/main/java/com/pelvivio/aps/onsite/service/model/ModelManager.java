/*
 * Lazily creates and holds one instance of each model for the app to share. Each getter uses
 * double-checked locking on this manager: the volatile field is read once into a local, and only
 * when it is null does the getter lock, read it again and build the model, so concurrent first
 * calls get the same instance. Setters replace an instance outright, and signOut drops the session
 * models so the next getters build fresh ones.
 */
package com.pelvivio.aps.onsite.service.model;

import com.pelvivio.aps.onsite.service.model.CheckInModel.CheckInModel;

public class ModelManager {
	/**
	 * Volatile so a thread that reads a non-null reference without locking also sees the fully
	 * constructed model.
	 */
	private volatile AgencyModel agencyModel;
	private volatile CheckInModel checkInModel;

	private volatile EventModel eventModel;
	private volatile NotificationModel notificationModel;
	private volatile ConfigModel configModel;
	private volatile RegistrationModel registrationModel;
	private volatile ThumbnailDownloadModel thumbnailDownloadModel;

	public AgencyModel getAgencyModel() {
		// Reading into a local keeps the common path to a single volatile read.
		AgencyModel model = agencyModel;
		if (model == null) {
			synchronized (this) {
				// Read again under the lock because another thread may have built the model
				// between the first check and taking the lock.
				model = agencyModel;
				if (model == null) {
					model = new AgencyModel();
					agencyModel = model;
				}
			}
		}
		return model;
	}

	public CheckInModel getCheckInModel() {
		CheckInModel model = checkInModel;
		if(model == null) {
			synchronized (this) {
				model = checkInModel;
				if (model == null) {
					model = new CheckInModel();
					checkInModel = model;
				}
			}
		}
		return model;
	}

	public ConfigModel getConfigModel() {
		ConfigModel model = configModel;
		if (model == null) {
			synchronized (this) {
				model = configModel;
				if (model == null) {
					model = new ConfigModel();
					configModel = model;
				}
			}
		}
		return model;
	}

	public EventModel getEventModel() {
		EventModel model = eventModel;
		if (model == null) {
			synchronized (this) {
				model = eventModel;
				if (model == null) {
					model = new EventModel();
					eventModel = model;
				}
			}
		}

		return model;
	}

	public NotificationModel getNotificationModel() {
		NotificationModel model = notificationModel;
		if (model == null) {
			synchronized (this) {
				model = notificationModel;
				if (model == null) {
					model = new NotificationModel();
					notificationModel = model;
				}
			}
		}
		return model;
	}

	public RegistrationModel getRegistrationModel() {
		RegistrationModel model = registrationModel;
		if (model == null) {
			synchronized (this) {
				model = registrationModel;
				if (model == null) {
					model = new RegistrationModel();
					registrationModel = model;
				}
			}
		}

		return model;
	}

	public ThumbnailDownloadModel getThumbnailDownloadModel() {
		ThumbnailDownloadModel model = thumbnailDownloadModel;
		if (model == null) {
			synchronized (this) {
				model = thumbnailDownloadModel;
				if (model == null) {
					model = new ThumbnailDownloadModel();
					thumbnailDownloadModel = model;
				}
			}
		}

		return model;
	}

	public synchronized void setAgencyModel(AgencyModel agencyModel) {
		// Passing null makes the next getAgencyModel call build a new model.
		this.agencyModel = agencyModel;
	}

	public void setCheckInModel(CheckInModel checkInModel) {
		this.checkInModel = checkInModel;
	}

	public void setConfigModel(ConfigModel configModel) {
		this.configModel = configModel;
	}

	public synchronized void setEventModel(EventModel eventModel) {
		this.eventModel = eventModel;
	}

	public synchronized void setNotificationModel(NotificationModel notificationModel) {
		this.notificationModel = notificationModel;
	}

	public void setRegistrationModel(RegistrationModel registrationModel) {
		this.registrationModel = registrationModel;
	}

	public void setThumbnailDownloadModel(ThumbnailDownloadModel thumbnailDownloadModel) {
		this.thumbnailDownloadModel = thumbnailDownloadModel;
	}

	/**
	 * notificationModel is told to sign out before its reference is dropped. configModel is not
	 * cleared here, so it outlives sign-out.
	 */
	public synchronized void signOut() {
		agencyModel = null;

		if (notificationModel != null) {
			notificationModel.signOut();
		}

		notificationModel = null;
		eventModel = null;
		registrationModel = null;
		thumbnailDownloadModel = null;
		checkInModel = null;
	}
}
