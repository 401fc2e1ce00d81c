/*
 * Reads two fixed files into equal-sized buffers with a single read each. It prints how many bytes
 * were read, then the first offset where the buffers differ.
 */
package net.sylaria.util;

import java.io.FileInputStream;

public class FileMatch {

	public FileMatch() {
	}
	public static void main(String[] args) throws Exception{
		byte[] src1=new byte[253952];
		byte[] src2=new byte[253952];
		FileInputStream inst1=new FileInputStream("c:\\139_示例单位项目需求评审v2.0.doc");
		FileInputStream inst2=new FileInputStream("c:\\示例单位项目需求评审v2.0.doc");
		int len1=inst1.read(src1);
		int len2=inst2.read(src2);
		inst1.close();
		inst2.close();
		
		System.out.println(len1+","+len2);
		// The loop covers the whole buffer, not just len1 or len2 bytes, so unread tail bytes are
		// compared as zeros.
		for (int i=0;i<src1.length;i++){
			if (src1[i]!=src2[i]){
				System.out.println("error:"+i);
				break;
			}
		}
		System.out.println(src2[253950]);
	}
}
