/*
 * An empty interface: it declares no methods and holds no constants.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

public interface AudioCacheCallback {
}
