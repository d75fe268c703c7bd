package de.dalnolio.smaccloud.service;

import de.dalnolio.smaccloud.model.Media;

/**
 * The download callback of the share-into-the-app screens (ShareViaGalleryMediaFragment and its
 * adapter): a download reports its progress and its end through it.
 */
public class DownloadFileFromURL {

    public interface DownloadCallback {
        /**
         * processFinish reports the end with an output text, the media and its list position;
         * statusOfDownload reports progress for the same media and position.
         */
        void processFinish(String output, Media file, int pos);

        void statusOfDownload(Media file, int position);
    }
}
