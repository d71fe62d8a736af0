/*
 * Describes a server entry with display name, URL and preview bitmap. Each constructor loads the
 * bundled loading drawable as a placeholder preview, and addBitmap swaps in a real image and sets
 * imageCached. toString joins name and URL with a pipe, which the single-string constructor splits
 * back, so an entry can be kept as one string.
 */
package de.fraunhofer.ambos_3d.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.fraunhofer.ambos_3d.R;

public class Server {

    public boolean imageCached = false;

    public String url;
    public String name;

    public boolean unreachable = false;

    public Bitmap preview;

    public Server(Context context)
    {
        this.url        = "";
        this.name   = "";
        this.imageCached = false;
        preview  = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
    }

    // Expects the "name|url" form produced by toString()
    public Server(String serverIP, Context context)
    {
        // split takes a regular expression, hence the escaped pipe. A string without a pipe gives
        // one element, and split[1] then throws ArrayIndexOutOfBoundsException.
        String[] split = serverIP.split("\\|");

        this.url     = split[1];
        this.name    = split[0];
        this.imageCached = false;
        preview  = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
    }

    public Server(String serverName, String serverIP, Context context) {
        this.url   = serverIP;
        this.name  = serverName;
        this.imageCached = false;
        preview  = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
    }

    /**
     * Marks the preview as real rather than the placeholder from the constructor.
     */
    public void addBitmap(Bitmap bitmap)
    {
        this.preview = bitmap;
        imageCached  = true;
    }

    public String toString() {
        return name + "|" + url;
    }


}
