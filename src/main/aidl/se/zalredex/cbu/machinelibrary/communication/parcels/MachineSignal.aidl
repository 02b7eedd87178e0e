package se.zalredex.cbu.machinelibrary.communication.parcels; parcelable MachineSignal;
