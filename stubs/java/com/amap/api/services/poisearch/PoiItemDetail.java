// Stand-in for the AMap search SDK (com.amap.api.services.poisearch): the detail of one place.
// The app never asks for details, so nothing makes one; the type is there for the listener.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
