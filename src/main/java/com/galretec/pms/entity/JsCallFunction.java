/*
 * Holds a function name, its string arguments, and the JS callback names to run on success or on
 * failure.
 */
package com.galretec.pms.entity;

public class JsCallFunction { 
 /** 
  * 执行请求的方法名
  */ 
  public String functionname; 
   /** 
    * 执行请求时，传递的参数（js版本）
    */ 
   public String[] args; 
   /** 
    * 执行成功后，执行js的方法名
    */ 
   public String success; 

   /** 
	* 执行失败后，执行js的方法名
	* String 
	*/ 
   public String error; 
}
