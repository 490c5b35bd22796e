/*
 * Gathers what a permit submission needs for one usage block: an expiry time, plus either a
 * document fetched from the block's pending meta or an image file. setUsage must run first because
 * it stores the document manager and uploader. setImageFile and setExpiry fill in the rest, and
 * isComplete tells whether upload may start. upload sends any image through DocumentManager, then
 * submits the resulting document id with the usage id and expiry through PermitUploader.
 */
package permit.upload;

import app.jobs.DocumentManager;
import app.jobs.PermitUploader;

import com.cyridor.common.data.calendar.UsageBlock;
import com.cyridor.common.data.calendar.meta.PendingPermitMeta;
import com.cyridor.driver.data.permit.DocumentMetaData;
import com.cyridor.driver.data.permit.PermitValidity;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import image.ImageScaler;

public class PermitDocumentUpload {
	public static final Logger LOG = LoggerFactory.getLogger(PermitDocumentUpload.class);

	int usageId;
	UsageBlock usageBlock=null;
	private DocumentMetaData document;
	File imageFile=null;
	DocumentManager documentService;
	PermitUploader permitUploader;
	/**
	 * Expiry in epoch milliseconds; null until setUsage or setExpiry sets it.
	 */
	private Long expiryMillis;
	/**
	 * Set when an expiry is defaulted or chosen, and cleared when a submit fails, which stops a
	 * fetched document alone from counting as complete.
	 */
	private boolean pending;

	public DocumentMetaData getDocument() {
		return document;
	}
	public Long getExpiry() {
		return expiryMillis;
	}
	public void setUsage(final int usageId,UsageBlock block,DocumentManager documentService,PermitUploader permitUploader,final PermitCallbacks callbacks) {
		this.usageId=usageId;
		this.usageBlock=block;

		this.documentService=documentService;
		this.permitUploader=permitUploader;

		if(block!=null) {
			if (PermitValidity.getValidityForBlockTimes(block.start, block.end).type == PermitValidity.ValidityType.BEFORE) {
				// Block start is in seconds, so a start of 1,700,000,000 becomes 1,700,000,000,000
				// ms.
				this.expiryMillis = block.start * 1000L;
			}

			if (block.meta != null && (block.meta instanceof PendingPermitMeta)) {
				PendingPermitMeta meta=block.meta;
				if(meta.resource_id!=null && meta.resource_id.length()>0) {
					// The fetch is asynchronous, so document is only set when onSuccess runs,
					// after setUsage has returned.
					documentService.fetchDocument(meta.resource_id, new DocumentManager.DocumentMetaCallback() {
						@Override
						public void onSuccess(DocumentMetaData doc) {
							document = doc;
                            callbacks.onSuccess();
						}

						@Override
						public void onFailure() {
                            try {
                                callbacks.onFailure();
                            } catch(Exception ex) {

                            }
						}
					});
				}
			}
		}
		if(expiryMillis==null) {
			// Default expiry: end of the current day
			GregorianCalendar cal = new GregorianCalendar();
			// Sets 23:59:59 of today in the default time zone.
			cal.set(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH), cal.get(GregorianCalendar.DATE), 23, 59, 59);
			this.expiryMillis = cal.getTimeInMillis();
			this.pending = true;
		}
	}

	public boolean isComplete() {
		// Complete needs an expiry plus either a chosen image or a fetched document with pending
		// still set.
		return this.expiryMillis!=null && ((document!=null && pending) || imageFile!=null);
	}
	public void setExpiry(long millis) {
		this.expiryMillis= millis;
		this.pending=true;
	}

	public void setImageFile(File file,File rescaledFile,ImageCallbacks callbacks) {
		// Cleared first so that a null, rejected or failed file leaves no image selected.
		imageFile=null;
		if(file==null) {
			return;
		}
		long size = file.length();
		// Images over 2 MB are downscaled before upload
		if (size<=2097152L) {
			// Files up to 2,097,152 bytes (2 MiB) are used unchanged.
			imageFile=file;
		} else {
			if (!ImageScaler.canDecode(file.getPath())) {
				callbacks.onRejected();
				return;
			}
			try {
				// Writes a downscaled copy to rescaledFile; if downscale reports false, the
				// original file is used instead.
				if (ImageScaler.downscale(1024, 1024, file.getPath(), rescaledFile.getPath())) {
					imageFile = rescaledFile;
				} else {
					imageFile = file;
				}
			} catch (IOException e) {
				// imageFile stays null here, so completeness then rests on a fetched document.
				callbacks.onError();
				e.printStackTrace();
				LOG.error("Failed to downscale image",e);
			}

		}
	}

	private void submit(final UploadCallbacks callbacks) {
		// onSubmit fires before the request is sent.
		callbacks.onSubmit();
		// Precondition: document must be non-null, either fetched in setUsage or set by a
		// successful image upload.
		permitUploader.submitPermit(document._id, usageId, expiryMillis, new PermitUploader.SubmitListener() {
			@Override
			public void onSubmitted() {
				callbacks.onComplete();
			}

			@Override
			public void onFailed() {
				pending=false;
				callbacks.onError();
			}
		});
	}


	public void upload(final UploadCallbacks callbacks) {
		if (imageFile != null) {
			callbacks.onStart();
			documentService.uploadDocument(imageFile, new DocumentManager.DocumentUploadCallback() {
				@Override
				public void onFailure() {
					// Report the failed image upload
					callbacks.onError();
				}

				@Override
				public void onSuccess(DocumentMetaData document) {
					// Clearing the image means a later upload call, for example after a failed
					// submit, resubmits the stored document without uploading the image again.
					PermitDocumentUpload.this.imageFile = null;
					PermitDocumentUpload.this.document = document;

					submit(callbacks);
				}
			});
		} else {
			// With no image chosen, the document fetched in setUsage is submitted.
			submit(callbacks);
		}

	}

	public static interface PermitCallbacks {
		void onSuccess();

		void onFailure();
	}

	public static interface ImageCallbacks {
		void onRejected();

		void onError();

	}

	public static interface UploadCallbacks {
		void onStart();

		void onError();
		void onSubmit();

		void onComplete();
	}
}
