package com.belrilor.mdp.util;

/**
 * Setup some constant values and methods to resolve mime/media types.
 */
public class MediaContentTypeResolver {
  public static final int PLAY_AUDIO = 0;
  public static final int PLAY_VIDEO = 1;
  public static final int PLAY_MEDIA = 2;

  /**
   * Get audio mime type.
   *
   * @param url     the url
   * @param defType the default type
   *
   * @return Returns the audio mime type for give url.
   */
  public static final String getAudioMimeType(String url, String defType) {
    // Matching is by suffix only and is case-sensitive, so "x.MP3" falls through to defType.
    if (url.endsWith("mp3")) {
      return "audio/mpeg";
    } else if (url.endsWith("3gp")) {
      return "audio/3gpp";
    } else if (url.endsWith("mid")) {
      return "audio/mid";
    } else if (url.endsWith("wmv")) {
      return "audio/x-ms-wmv";
    } else if (url.endsWith("wma")) {
      return "audio/x-ms-wma";
    } else if (url.endsWith(".m4a")) {
      return "audio/mp4";
    } else {
      return defType;
    }
  }

  /**
   * Get video mime type.
   *
   * @param url     the url
   * @param defType the default type
   *
   * @return Returns the video mime type for given url.
   */
  public static final String getVideoMimeType(String url, String defType) {
    // avi is reported as video/mp4, not as its own type.
    if (url.endsWith("avi") || url.endsWith("mp4")) {
      return "video/mp4";
    } else if (url.endsWith("3gp")) {
      return "video/3gpp";
    } else if (url.endsWith("mov")) {
      return "video/quicktime";
    } else if (url.endsWith("wmv")) {
      return "video/x-ms-wmv";
    } else if (url.endsWith("asf") || url.endsWith("asx")) {
      return "video/x-ms-asf";
    } else if (url.endsWith(".m4v")) {
      return "video/mp4";
    } else {
      return defType;
    }
  }

  /**
   * Get the media mime type given a url.
   *
   * @param url     the url
   * @param defType the default type
   *
   * @return Returns the media mime type for give url.
   */
  public static final String getMediaMimeType(String url, String defType) {
    // Audio is tried only when defType is null; any non-null default is returned first and audio
    // types are never checked.
    String mime = getVideoMimeType(url, defType);
    if (mime == null) {
      mime = getAudioMimeType(url, defType);
    }
    return mime;
  }

  /**
   * Check if we should use video mime type for give url and play type.
   *
   * @param url      the url
   * @param playType the play type
   *
   * @return Returns true if we have a video mime type or not.
   */
  public static final boolean isVideoMimeType(String url, int playType) {
    if (playType == PLAY_MEDIA) {
      // With a null default, a known audio suffix gives false and an unknown suffix gives null,
      // which also gives false.
      return getMediaMimeType(url, null) != null && getMediaMimeType(url, null).startsWith("video");
    } else if (playType == PLAY_VIDEO) {
      return true;
    } else if (playType == PLAY_AUDIO) {
      return false;
    }
    // Any other play type is treated as not video.
    return false;
  }
}
