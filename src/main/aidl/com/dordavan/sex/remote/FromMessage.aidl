package com.dordavan.sex.remote;

parcelable FromMessage;
