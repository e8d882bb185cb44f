package com.alvetec.rdcframework.views;
