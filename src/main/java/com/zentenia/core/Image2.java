package com.zentenia.core;

/**
 * A picture in the processing's own format. This screen never asks for one.
 */
public class Image2
{
}
