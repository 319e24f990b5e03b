package com.zalnoria.soundid.service;

parcelable Configuration;
