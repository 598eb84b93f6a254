package com.dordavan.sex.remote;

parcelable SendToMessage;
