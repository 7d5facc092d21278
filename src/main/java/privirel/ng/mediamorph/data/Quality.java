/*
 * Lists the video qualities, each with a string value and a drawable resource. Gson maps JSON "4K"
 * to HD_4K, while HD and SD match by constant name.
 */
package privirel.ng.mediamorph.data;

import com.welvofen.privirel.R;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "unused"})
public enum Quality
{
    @SerializedName("4K")
    HD_4K("HD_4K", R.drawable.hd_4k_quality),
    HD("HD", R.drawable.hd_quality),
    SD("SD", R.drawable.sd_quality);

    String value;
    int drawable;
    
    Quality(String value, int drawable) {
        this.value = value;
        this.drawable = drawable;
    }

    public int getDrawable() {
        return drawable;
    }
}
