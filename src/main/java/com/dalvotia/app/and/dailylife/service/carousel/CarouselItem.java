/*
 * Serializable carousel entry, filled from server JSON and cached to disk by CarouselView.
 */
package com.dalvotia.app.and.dailylife.service.carousel;

import java.io.Serializable;

final public class CarouselItem implements Serializable {
    public String id = "";
    public String title = "";
    public String image = "";
    public int module = 0;
    public String data = "";
    public String url = "";
}
