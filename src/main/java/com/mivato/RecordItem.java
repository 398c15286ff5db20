package com.mivato;

import java.io.Serializable;

final class RecordItem implements Serializable {

   String title;
   String content;
   long createdAt;
   long updatedAt;

}
