package com.welmedex.fileservice.client;

/*
*   Implemented by the caller (the Unity game): receives the stack of a failed call
* */
public interface IHandleException
{
    void Exeption(String stack);
}
