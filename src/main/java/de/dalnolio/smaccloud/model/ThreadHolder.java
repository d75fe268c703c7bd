package de.dalnolio.smaccloud.model;

/**
 * Element type of SMACCloudApplication.fileQueue; nothing in the app adds to that queue.
 */
public class ThreadHolder {
}
