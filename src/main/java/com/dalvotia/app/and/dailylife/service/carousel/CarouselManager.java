/*
 * Carousel management holding a private list of CarouselView instances.
 */
package com.dalvotia.app.and.dailylife.service.carousel;

import java.util.ArrayList;

/**
 * 轮播管理
 */
public class CarouselManager {

    private ArrayList<CarouselView> mItems=new ArrayList<>();

}
