/*
 * A serializable holder of a song's text fields and five long values.
 */
package com.mivato;

import java.io.Serializable;

final class SongRecord implements Serializable {

   String title;
   String content;
   String path;
   long size;
   long duration;
   long createdAt;
   long updatedAt;

}
