// Stand-in for the maker's image cache (not the real one).
package com.axhive.cache.atlas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the maker's image cache: loads the URL's bytes on a worker thread and hands them
 * to the callback, or null when they cannot be loaded. Nothing is cached.
 */
public class ImageLoader {
  public interface LoadedCallback {
    void loaded(ImageLoaderResult result);
  }

  public static class ImageLoaderResult {
    private final byte[] rawImage;

    ImageLoaderResult(byte[] rawImage) {
      this.rawImage = rawImage;
    }

    public byte[] getRawImage() {
      return rawImage;
    }
  }

  public void asyncLoadImage(final String url, String cacheKey, String md5, boolean keepInMemory,
      final LoadedCallback callback, Object extra) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        ImageLoaderResult result = null;
        try (InputStream in = new URL(url).openStream()) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          in.transferTo(out);
          result = new ImageLoaderResult(out.toByteArray());
        } catch (Exception e) {
          LogFactory.get().e(ImageLoader.class, "Cannot load " + url, e);
        }
        callback.loaded(result);
      }
    }, "ImageLoader").start();
  }
}
