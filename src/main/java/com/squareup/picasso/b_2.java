package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class b_2 extends RequestHandler {
   // Length of the "file:///android_asset/" prefix
   private static final int d;
   private AssetManager c;
   private final Object b = new Object();
   private final Context a;

   static {
      d = 22;
   }

   b_2(Context context) {
      this.a = context;
   }

   @Override
   public boolean canHandleRequest(Request request) {
      Uri uri = request.uri;
      return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty()
              && "android_asset".equals(uri.getPathSegments().get(0));
   }

   @Override
   public RequestHandler.Result load(Request request, int i) throws IOException {
      // The AssetManager is fetched on the first load. The second check under the lock stops
      // concurrent first loads from each fetching it.
      if (this.c == null) {
         synchronized (this.b) {
            if (this.c == null) {
               this.c = this.a.getAssets();
            }
         }
      }

      Source source = Okio.source(this.c.open(j(request)));
      return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
   }

   static String j(Request request) {
      return request.uri.toString().substring(d);
   }
}
