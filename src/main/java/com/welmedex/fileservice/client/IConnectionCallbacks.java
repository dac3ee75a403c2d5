package com.welmedex.fileservice.client;

/*
*   Implemented by the caller (the Unity game): told how the connection to the file service goes
* */
public interface IConnectionCallbacks
{
    void Connected(ClientFileService service);

    void Disconnected();

    void Died();

    void NullBinding();
}
