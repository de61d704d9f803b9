/*
 * Response subtype that adds one public string field, url.
 */
package com.dalnerel.yellowandwhitepages.pojo;

public class BitlyResponse extends Response
{
   public String url;
}
