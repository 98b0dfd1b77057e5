package com.bravilin.qx.web;

/**
 * What a MediaFileUpload held: a row of media_file_upload with the media file it shares.
 */
final class MediaFileUploadImpl {
  int databaseId;
  MediaFileImpl mediaFile = new MediaFileImpl();
}
