package com.zalnoria.soundid.service;

parcelable AFResponse;
